/*
 * Base checked exception holding a string code and a description; both message methods return the
 * same text, combined from those two fields.
 */
package com.velvador.photo.opeapi.exceptions;

import android.text.TextUtils;

public class OpeApiException extends Exception {

    public final String code;

    public final String description;

    public OpeApiException(String errorCode, String errorDescription) {
        this.code = errorCode;
        this.description = errorDescription;
    }

    @Override
    public String getLocalizedMessage() {
        // An empty description yields just the code, an empty code yields just the description,
        // and otherwise code "-2" with "gone" gives "-2 : gone".
        return TextUtils.isEmpty(description) ? code
                : TextUtils.isEmpty(code) ? description : code + " : " + description;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }
}
