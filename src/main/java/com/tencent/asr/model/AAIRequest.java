/*
 * Base for requests. The constructor stamps each instance with a Unix timestamp in seconds, a
 * nonce passed through Math.abs, a request id and an expiry, so subclasses get these just by
 * calling super.
 */
package com.tencent.asr.model;

import java.util.Random;
import java.util.UUID;

public abstract class AAIRequest {
    protected int source = 0;
    protected long timestamp;// 时间戳，unix 时间戳
    protected int nonce;// 随机数

    protected int requestId;

    protected long expired;

    public AAIRequest(int source, long expired) {
        this.source = source;
        this.expired = expired;
        long currentTime = System.currentTimeMillis();
        // Milliseconds are divided by 1000 and truncated, e.g. a reading of 5123 ms gives
        // timestamp 5.
        this.timestamp = currentTime / 1000;

        int nonce = new Random(currentTime).nextInt();
        nonce = Math.abs(nonce);
        this.nonce = nonce;
        UUID uuid = UUID.randomUUID();
        // requestId holds only the int hashCode of a random UUID, not the UUID itself.
        this.requestId = uuid.hashCode();
    }

    public AAIRequest(int source) {
        // Expiry defaults to 3600, and the no-arg constructor also fixes source at 0.
        this(source, 3600L);
    }

    public AAIRequest() {
        this(0);
    }


    public int getRequestId() {
        return requestId;
    }

    public int getNonce() {
        return nonce;
    }

    public int getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
