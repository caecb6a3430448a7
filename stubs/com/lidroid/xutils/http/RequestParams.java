// Stand-in for xUtils' HTTP module (com.lidroid.xutils.http.RequestParams): the body parameters of
// a request, sent as a form, or as multipart form data once a file is among them.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Only body parameters are kept here, while xUtils' RequestParams also carries headers,
 * query-string parameters and a charset.
 */
public class RequestParams {
    private final List<Object[]> bodyParams = new ArrayList<>();
    private boolean hasFile;

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[]{name, file});
        hasFile = true;
    }

    /** The request body the HttpUtils stand-in sends. */
    public RequestBody toRequestBody() {
        if (!hasFile) {
            FormBody.Builder form = new FormBody.Builder();
            for (Object[] param : bodyParams) {
                form.add((String) param[0], (String) param[1]);
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Object[] param : bodyParams) {
            if (param[1] instanceof File) {
                File file = (File) param[1];
                multipart.addFormDataPart((String) param[0], file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            } else {
                multipart.addFormDataPart((String) param[0], (String) param[1]);
            }
        }
        return multipart.build();
    }
}
