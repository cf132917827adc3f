// Stand-in for the host platform: base of an operation's service plug-in (run by stubs.Operations).
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    /** Raised inside the operation's transaction, before the operation's own work. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
