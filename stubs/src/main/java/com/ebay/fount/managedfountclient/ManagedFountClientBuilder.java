// Stand-in for the managed Fount client builder (com.ebay.fount.managedfountclient.ManagedFountClientBuilder).
package com.ebay.fount.managedfountclient;

import com.ebay.fount.fountclient.DecryptionDirective;
import com.ebay.fount.managedfountclient.event.FountDatasourceChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ManagedFountClientBuilder {
    final List<FountDatasourceChangeListener> listeners = new ArrayList<>();
    final List<String> logicalDsNames = new ArrayList<>();
    boolean immutable = true;

    public ManagedFountClientBuilder addFountDatasourceChangeListener(FountDatasourceChangeListener listener) {
        listeners.add(listener);
        return this;
    }

    public ManagedFountClientBuilder configOnly(boolean configOnly) {
        return this;
    }

    public ManagedFountClientBuilder immutable(boolean immutable) {
        this.immutable = immutable;
        return this;
    }

    public ManagedFountClientBuilder decryptionDirective(DecryptionDirective directive) {
        return this;
    }

    public ManagedFountClientBuilder dbEnv(String dbEnv) {
        return this;
    }

    public ManagedFountClientBuilder dnsRegion(String dnsRegion) {
        return this;
    }

    public ManagedFountClientBuilder plaintextPasswords(boolean plaintext) {
        return this;
    }

    public ManagedFountClientBuilder logicalDsNames(String[] names) {
        logicalDsNames.addAll(Arrays.asList(names));
        return this;
    }

    public ManagedFountClientBuilder pool(String pool) {
        return this;
    }

    public ManagedFountClient build() {
        return new ManagedFountClient(this);
    }
}
