/*
 * The constructor is private, so results come only from success and error. Each result pairs its
 * status with either data or error, and the other is null. SpiralAction reads isSuccess to tell a
 * saved picture.
 */
package com.elvalia.imagespirallib;

/** The outcome of a load: its status, the data on success, the error on failure. */
public class LoadResult<T> {

    private final Status status;
    private final T data;
    private final Throwable error;

    private LoadResult(Status status, T data, Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    /**
     * The data may itself be null; the status still says success.
     */
    public static <T> LoadResult<T> success(T data) {
        return new LoadResult<>(Status.SUCCESS, data, null);
    }

    public static <T> LoadResult<T> error(Throwable error) {
        return new LoadResult<>(Status.ERROR, null, error);
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public boolean isError() {
        return status == Status.ERROR;
    }
}
