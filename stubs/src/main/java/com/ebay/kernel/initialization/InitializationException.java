// Stand-in for the host's initialization failure (com.ebay.kernel.initialization.InitializationException).
package com.ebay.kernel.initialization;

public class InitializationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InitializationException(Throwable cause) {
        super(cause);
    }
}
