package br.com.ixrinia.prp.mobile.lib.prp.core;

import java.lang.ref.WeakReference;

/**
 * Weak references, so a task does not keep its lib or flow alive; either getter may return null
 * after collection.
 */
final class ResultHolder
{
    private WeakReference<SimpleOperationLib> lib;
    private WeakReference<PrpFlow> result;

    final SimpleOperationLib<Task, Task> getLibrary()
    {
        return lib != null ? (SimpleOperationLib) lib.get() : null;
    }

    final void setLib(final SimpleOperationLib<Task, Task> lib)
    {
        this.lib = new WeakReference<SimpleOperationLib>(lib);
    }

    final void setResult(final PrpFlow result)
    {
        this.result = new WeakReference<PrpFlow>(result);
    }

    final PrpFlow getResult()
    {
        return result != null ? (PrpFlow)result.get() : null;
    }

}
