/*
 * Immutable holder that pairs a status with either data or a failure; each factory fills one of
 * the two and leaves the other null.
 */
package com.velvador.photostudio.doll;

public class DollResourcesState<R> {
    public final Status status;
    public final R data;
    public final Throwable failure;

    public DollResourcesState(Status status, R data, Throwable failure) {
        this.status = status;
        this.data = data;
        this.failure = failure;
    }

    public static <D> DollResourcesState<D> error(Throwable failure) {
        return new DollResourcesState<>(Status.ERROR, null, failure);
    }

    public static <D> DollResourcesState<D> success(D data) {
        return new DollResourcesState<>(Status.OK, data, null);
    }

    /**
     * PROCESS has no factory here, so it must be built through the constructor.
     */
    public enum Status {
        OK,
        PROCESS,
        ERROR
    }
}
