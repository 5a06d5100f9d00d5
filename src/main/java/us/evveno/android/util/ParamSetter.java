/*
 * Lets request code fill an OkHttp form body or multipart body through the same name-value call. A
 * null value is sent as an empty string rather than passed on to the builder.
 */
package us.evveno.android.util;

public abstract class ParamSetter {
    public abstract void set(String name, String value);

    public static ParamSetter of(final com.squareup.okhttp.FormEncodingBuilder params) {
        return new ParamSetter() {
            @Override
            public void set(String name, String value) {
                params.add(name, value != null ? value : "");
            }
        };
    }
    public static ParamSetter of(final com.squareup.okhttp.MultipartBuilder params) {
        return new ParamSetter() {
            @Override
            public void set(String name, String value) {
                params.addFormDataPart(name, value != null ? value : "");
            }
        };
    }
}
