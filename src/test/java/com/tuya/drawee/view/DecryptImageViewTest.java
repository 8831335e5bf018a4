/*
 * Runs Fresco under Robolectric with DecryptOkHttpNetworkFetcher installed, serves an encrypted
 * PNG from MockWebServer, and checks that DecryptImageView shows it with the right key and shows
 * nothing with a wrong one. The test class is itself the controller listener: onFinalImageSet and
 * onFailure record the outcome, and load polls until one of them is set.
 */
package com.tuya.drawee.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tuya.imagepipeline.okhttp3.DecryptImageRequest;
import com.tuya.imagepipeline.okhttp3.DecryptOkHttpNetworkFetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecryptImageViewTest extends BaseControllerListener<ImageInfo> {

    /**
     * Sixteen ASCII bytes, so the cipher runs as AES-128, and these same bytes are the correct key
     * given to the view.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Rule
    public final MockWebServer server = new MockWebServer();
    private DecryptImageView view;
    private ImageInfo imageInfo;
    private Throwable failure;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Installing the decrypting fetcher here is what routes the view's downloads through
        // decryption, and it happens before each test.
        Fresco.initialize(activity, ImagePipelineConfig.newBuilder(activity)
                .setNetworkFetcher(new DecryptOkHttpNetworkFetcher(new OkHttpClient()))
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
        view = new DecryptImageView(activity);
        activity.setContentView(view);
    }

    private void load(byte[] key) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        // The body is 4 bytes, then the 16-byte IV, then 44 more bytes, then the ciphertext, which
        // therefore starts at offset 64. It is sent in 8-byte chunks.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(new byte[4]).write(iv)
                .write(new byte[44]).write(cipher.doFinal(png.toByteArray())), 8));
        view.setImageURI(server.url("/").toString(), key);
        ((AbstractDraweeController) view.getController()).addControllerListener(this);
        // Idling the main looper runs Fresco's posted callbacks. The loop ends once a result is
        // recorded, or after 1000 rounds of 10 ms, about ten seconds, with both fields still null.
        for (int i = 0; i < 1000 && imageInfo == null && failure == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override
    public void onFinalImageSet(String id, ImageInfo info, Animatable animatable) {
        imageInfo = info;
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
        failure = throwable;
    }

    @Test
    public void showsDecryptedImage() throws Exception {
        load(KEY);
        assertEquals(3, imageInfo.getWidth());
        assertEquals(2, imageInfo.getHeight());
        assertTrue(view.getHierarchy().hasImage());
    }

    @Test
    public void wrongKeyShowsNoImage() throws Exception {
        // This is a key other than KEY, so decryption is expected to fail, a failure is recorded,
        // and no image is set.
        load(new byte[16]);
        assertNotNull(failure);
        assertFalse(view.getHierarchy().hasImage());
    }

    @Test
    public void nullUrlKeepsController() {
        DraweeController controller = Fresco.newDraweeControllerBuilder().build();
        view.setController(controller);
        // A null URL must leave the previously set controller in place.
        view.setImageURI((String) null, KEY);
        assertSame(controller, view.getController());
    }

    @Test
    public void shortBodyIsIvLengthError() {
        DecryptImageRequest request = new DecryptImageRequest(
                ImageRequestBuilder.newBuilderWithSource(Uri.parse("/")), "AES", "AES/CBC/PKCS5Padding", KEY);
        // 19 bytes is one short of the 20 that cover the 4-byte prefix and the IV in the layout
        // load builds, and the test expects decryptStream to reject it.
        IOException e = assertThrows(IOException.class, () -> request.decryptStream(ResponseBody.create(null, new byte[19])));
        assertEquals("iv length error", e.getMessage());
    }
}
