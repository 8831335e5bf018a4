/*
 * Shows an image fetched from a URL and decrypted as it loads, by handing Fresco a request that
 * carries the cipher settings and key. The constructors only pass through to the base view. Each
 * setImageURI overload builds such a request and swaps in a new controller, and the two-argument
 * form fills in AES with CBC mode and PKCS5 padding.
 */
package com.tuya.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tuya.imagepipeline.okhttp3.DecryptImageRequest;

public class DecryptImageView extends SimpleDraweeView {

    /**
     * Key algorithm name given to SecretKeySpec; it must match the cipher family named in
     * DEFAULT_FULL_ALGORITHM.
     */
    private final static String DEFAULT_ALGORITHM = "AES";

    private final static String DEFAULT_FULL_ALGORITHM="AES/CBC/PKCS5Padding";

    public DecryptImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public DecryptImageView(Context context) {
        super(context);
    }

    public DecryptImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecryptImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DecryptImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 通过url设置解密图片所需要的字段
     * @param url
     * @param algorithm
     * @param fullAlgorithm
     * @param key
     */
    public void setImageURI(String url, String algorithm, String fullAlgorithm,byte[] key) {
        try {
            // Rotation follows the image's own orientation at render time, and the fetched bytes
            // are kept out of the disk cache.
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setRotationOptions(RotationOptions.autoRotateAtRenderTime())
                    .disableDiskCache();
            DecryptImageRequest imageRequest = new DecryptImageRequest(builder, algorithm,fullAlgorithm,key);
            // Passing the current controller lets Fresco reuse it rather than build a fresh one;
            // an exception raised here or above is printed, and the view keeps its previous
            // controller.
            setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(getController())
                    .build());
        }catch (Exception e){e.printStackTrace();}
    }

    public void setImageURI(String url,byte[] key) {
        setImageURI(url,DEFAULT_ALGORITHM,DEFAULT_FULL_ALGORITHM,key);
    }

}
