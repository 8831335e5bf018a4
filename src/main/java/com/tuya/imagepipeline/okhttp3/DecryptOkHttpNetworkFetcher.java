/*
 * Decrypts image downloads inside Fresco's OkHttp fetch path. fetch checks whether the request is
 * a valid DecryptImageRequest. If it is, fetch wraps the caller's callback so that the raw
 * response stream is repackaged as a ResponseBody, passed to the request's decryptStream, and the
 * result is handed on in place of the download. Other requests, and all failures and
 * cancellations, go through unchanged.
 */
package com.tuya.imagepipeline.okhttp3;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okio.Okio;

/**
 * OkHttpNetworkFetcher that hands the body of a valid DecryptImageRequest to the decoder decrypted.
 */
public class DecryptOkHttpNetworkFetcher extends OkHttpNetworkFetcher {

    public DecryptOkHttpNetworkFetcher(OkHttpClient okHttpClient) {
        super(okHttpClient);
    }

    @Override
    public void fetch(OkHttpNetworkFetchState fetchState, final Callback callback) {
        final ImageRequest imageRequest = fetchState.getContext().getImageRequest();
        boolean decrypt = imageRequest instanceof DecryptImageRequest && ((DecryptImageRequest) imageRequest).isValid();
        super.fetch(fetchState, !decrypt ? callback : new Callback() {
            @Override
            public void onResponse(InputStream response, int responseLength) throws IOException {
                ResponseBody body = ResponseBody.create(null, responseLength, Okio.buffer(Okio.source(response)));
                try {
                    // Length -1 is passed because the encrypted responseLength says nothing about
                    // the decrypted size. A GeneralSecurityException becomes onFailure, while an
                    // IOException propagates out of onResponse.
                    callback.onResponse(((DecryptImageRequest) imageRequest).decryptStream(body), -1);
                } catch (GeneralSecurityException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }

            @Override
            public void onCancellation() {
                callback.onCancellation();
            }
        });
    }
}
