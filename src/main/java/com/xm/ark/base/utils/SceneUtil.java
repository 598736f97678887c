/*
 * Makes session ids from random UUIDs, 36-character strings with dashes.
 */
package com.xm.ark.base.utils;

import java.util.UUID;

public class SceneUtil {

    /**
     * 生成新的会话ID
     */
    public static String newSessionId() {
        return UUID.randomUUID().toString();
    }
}
