/*
 * Keeps only weak references to a task's library and flow, so the holder does not keep them alive;
 * each getter yields null when unset or when the referent has been collected.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import java.lang.ref.WeakReference;

final class ResultHolder
{
    private WeakReference<SimpleOperationLib> lib;
    private WeakReference<PrpFlow> flow;

    final SimpleOperationLib<Task, Task> getLibrary()
    {
        return lib != null ? lib.get() : null;
    }

    final void setLib(final SimpleOperationLib<Task, Task> lib)
    {
        this.lib = new WeakReference<SimpleOperationLib>(lib);
    }

    final void setFlow(final PrpFlow flow)
    {
        this.flow = new WeakReference<PrpFlow>(flow);
    }

    final PrpFlow getFlow()
    {
        return flow != null ? flow.get() : null;
    }

}
