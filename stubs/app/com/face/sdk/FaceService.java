/*
 * Stand-in for the face service (a vendor's biometric SDK and its server), which can't be had.
 * It keeps one face photo per registered token and verifies a photo by finding the same picture
 * among them.
 */
package com.face.sdk;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class FaceService {

    private static final Map<String, Bitmap> faces = new LinkedHashMap<>();

    /**
     * Registers the face under the token; false without a token or a face.
     */
    public static synchronized boolean register(String token, Bitmap face) {
        if (token == null || token.isEmpty() || face == null) {
            return false;
        }
        faces.put(token, face);
        return true;
    }

    /**
     * The token the face was registered under, or null for an unknown face.
     */
    public static synchronized String verify(Bitmap face) {
        for (Map.Entry<String, Bitmap> entry : faces.entrySet()) {
            if (face != null && entry.getValue().sameAs(face)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
