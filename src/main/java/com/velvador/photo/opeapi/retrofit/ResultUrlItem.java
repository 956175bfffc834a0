/*
 * Plain holder pairing a template name with its result URL.
 */
package com.velvador.photo.opeapi.retrofit;

public class ResultUrlItem {
    public String templateName;
    public String resultUrl;
}
