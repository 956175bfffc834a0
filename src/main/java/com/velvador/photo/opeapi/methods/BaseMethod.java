/*
 * Abstract request step: each subclass supplies a name and a params string, and toXml wraps them
 * in indented name and params elements, each ending with a newline.
 */
package com.velvador.photo.opeapi.methods;

public abstract class BaseMethod {

    public abstract String getName();

    public abstract String getParams();

    public String toXml() {
        return new StringBuilder()
                .append("  <name>").append(getName()).append("</name>\n")
                .append("  <params>").append(getParams()).append("</params>\n")
                .toString();
    }
}
