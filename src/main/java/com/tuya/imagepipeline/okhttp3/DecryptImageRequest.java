/*
 * Carries decryption settings alongside a Fresco image request and turns an OkHttp response body
 * into a stream of decrypted bytes. The constructor hands the builder to the base class and stores
 * the key, the key algorithm and the cipher transformation. decryptStream then reads the IV from
 * the body header and wraps the rest of the body in a cipher stream.
 */
package com.tuya.imagepipeline.okhttp3;

import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ResponseBody;

public class DecryptImageRequest extends ImageRequest{

    private byte[] key;
    // 加密的算法
    private String algorithm;
    // 加密算法筛选提供指定算法的对象
    private String fullAlgorithm;
    private boolean extraDiskCacheDisabled;

    public DecryptImageRequest(ImageRequestBuilder imageRequestBuilder, String algorithm, String fullAlgorithm, byte[] key) {
        super(imageRequestBuilder);
        this.algorithm = algorithm;
        this.fullAlgorithm = fullAlgorithm;
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFullAlgorithm() {
        return fullAlgorithm;
    }

    public boolean isExtraDiskCacheDisabled() {
        return extraDiskCacheDisabled;
    }

    public void setExtraDiskCacheDisabled(boolean extraDiskCacheDisabled) {
        this.extraDiskCacheDisabled = extraDiskCacheDisabled;
    }

    /**
     * True only when key, algorithm and fullAlgorithm are all non-null, the three values
     * decryptStream relies on.
     */
    public boolean isValid(){
        return key != null && algorithm != null && fullAlgorithm != null;
    }

    public InputStream decryptStream(ResponseBody body) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        InputStream inputStream = body.byteStream();
        // iv长度特定是16
        byte[] ivBytes = new byte[16];
        // header: 4 bytes before the IV, 44 bytes after it, then the encrypted data
        inputStream.skip(4);
        // Asks the buffered source to hold 16 bytes so that the single read below can fill the IV;
        // a body shorter than that ends in the IOException.
        body.source().request(16);
        int numRead = inputStream.read(ivBytes);
        if(numRead != 16){
            throw new IOException("iv length error");
        }
        inputStream.skip(44);
        // The key length must suit the algorithm, for AES 16, 24 or 32 bytes, or init throws
        // InvalidKeyException.
        SecretKeySpec skeySpec = new SecretKeySpec(getKey(), getAlgorithm());
        Cipher cipher = Cipher.getInstance(getFullAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
        // The new cipher stream reads the same body source, so decryption starts after the 4 + 16
        // + 44 = 64 header bytes already consumed.
        return new CipherInputStream(body.byteStream(), cipher);
    }
}
