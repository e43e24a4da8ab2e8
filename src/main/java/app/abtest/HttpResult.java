package app.abtest;

/**
 * One answer of the config server: code 0 carries its text in data, 1 an empty object, -1 no answer.
 */
public class HttpResult<T> {
    public final int code;
    public final T data;

    public HttpResult(int code, T data) {
        this.code = code;
        this.data = data;
    }
}
