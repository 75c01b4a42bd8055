// Stand-in for the host's unique id utility (com.ebay.kernel.util.uuid.UniqueIdUtil).
package com.ebay.kernel.util.uuid;

import java.util.UUID;

public final class UniqueIdUtil {
    private UniqueIdUtil() {
    }

    public static long createUniqueId() {
        return UUID.randomUUID().getMostSignificantBits();
    }
}
