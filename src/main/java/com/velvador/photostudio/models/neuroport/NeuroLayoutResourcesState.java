/*
 * Immutable snapshot of preparing a layout's resources: OK carries the resources, PROCESS carries
 * nothing, ERROR carries the throwable. The constructor is private, so these three factories are
 * the only way to get these pairings.
 */
package com.velvador.photostudio.models.neuroport;

public class NeuroLayoutResourcesState
{
    public enum Status
    {
        OK,
        PROCESS,
        ERROR
    }

    public final Status status;

    public final NeuroLayoutResources result;

    public final Throwable error;

    private NeuroLayoutResourcesState(Status status, NeuroLayoutResources result, Throwable error)
    {
        this.status = status;
        this.result = result;
        this.error = error;
    }

    public static NeuroLayoutResourcesState result(NeuroLayoutResources result)
    {
        return new NeuroLayoutResourcesState(Status.OK, result, null);
    }

    public static NeuroLayoutResourcesState process()
    {
        return new NeuroLayoutResourcesState(Status.PROCESS, null, null);
    }

    public static NeuroLayoutResourcesState error(Throwable error)
    {
        return new NeuroLayoutResourcesState(Status.ERROR, null, error);
    }
}
