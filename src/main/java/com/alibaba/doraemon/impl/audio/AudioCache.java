/*
 * Connects the request layer to the AUDIOCACHE artifact, using the request's cache key for every
 * operation. onSaveData writes a downloaded body with its header bytes as a huge entry. onReadData
 * turns a complete cached entry back into a response, and onRemoveData deletes the entry. Each
 * method looks up the Cache from Doraemon on every call instead of holding a reference to it.
 */
package com.alibaba.doraemon.impl.audio;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio downloads' cache client: keeps each body under the request's cache key in the
 * AUDIOCACHE artifact and hands a whole cached body back as a response.
 */
public class AudioCache implements CacheClient {
    public static final String AUDIOCACHE_ARTIFACT = "AUDIOCACHE";

    @Override
    public boolean onSaveData(Request request, InputStream dataInputStream, long length, byte[] header) {
        // With no stream there is nothing to write, so the save reports failure without touching
        // the cache.
        if (dataInputStream == null) {
            return false;
        }
        Cache cache = (Cache) Doraemon.getArtifact(AUDIOCACHE_ARTIFACT);
        return cache.wirteHuge(request.getCacheKey(), dataInputStream, header);
    }

    @Override
    public Response onReadData(Request request) {
        Cache cache = (Cache) Doraemon.getArtifact(AUDIOCACHE_ARTIFACT);
        CacheEntity entity = cache.read(request.getCacheKey());
        // An entry that was not written whole counts as a miss, so a cut-off download is not
        // served from the cache.
        if (entity == null || !entity.isIntegrity()) {
            return null;
        }
        return new AudioResponse(entity);
    }

    @Override
    public boolean onRemoveData(Request request) {
        Cache cache = (Cache) Doraemon.getArtifact(AUDIOCACHE_ARTIFACT);
        return cache.remove(request.getCacheKey());
    }

    /**
     * A response built only from a cache entry, with no network status of its own.
     */
    static class AudioResponse implements Response {
        private final Map<String, String> mHeaders;
        private final RequestInputStream mBody;

        AudioResponse(CacheEntity entity) {
            byte[] description = entity.getCacheDescription();
            // The description bytes are decoded with the platform default charset and parsed as
            // JSON. Having no description, or getting a null map back, leaves an empty map, so
            // getResponseHeader never works on a null map.
            Map<String, String> headers = description == null ? null : CommonUtils.json2Map(new String(description));
            mHeaders = headers != null ? headers : new HashMap<String, String>();
            // The entry's length is passed along with its data stream.
            mBody = OutInputStream.fromInputStream(entity.getCacheData(), entity.length());
        }

        @Override
        public boolean isSuccess() {
            // A cache hit always reports success with status 200, whatever the status of the
            // download it came from.
            return true;
        }

        @Override
        public String getErrorDescription() {
            return null;
        }

        @Override
        public int getStatusCode() {
            return 200;
        }

        @Override
        public Map<String, String> getResponseHeaders() {
            return mHeaders;
        }

        @Override
        public String getResponseHeader(String name) {
            return mHeaders.get(name);
        }

        @Override
        public RequestInputStream getResponseBody() {
            return mBody;
        }

        @Override
        public long dataLength() {
            return mBody.length();
        }
    }
}
