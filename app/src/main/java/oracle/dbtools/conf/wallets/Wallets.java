package oracle.dbtools.conf.wallets;

import java.nio.file.Path;

import javax.inject.Inject;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Finds the wallet holding the passwords of a pool folder: the configuration's wallet, whose
 * entries are told apart by the pools' connect aliases. Null when the configuration has none.
 */
@Provides
public class Wallets {
    private final Wallet wallet;

    @Inject
    public Wallets(@Optional Wallet wallet) {
        this.wallet = wallet;
    }

    public Wallet read(Path poolFolder) {
        return wallet;
    }
}
