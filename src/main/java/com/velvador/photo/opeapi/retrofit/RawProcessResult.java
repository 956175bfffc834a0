/*
 * Builds a RawProcessResult by hand from an image_process_response XML element. The converter
 * walks child elements depth-first: the four top-level status elements fill inherited fields, and
 * every other element goes into mMap under a dot-joined path key.
 */
package com.velvador.photo.opeapi.retrofit;

import java.util.HashMap;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import unnamed.StringUtils;

@Root(name = "image_process_response", strict = false)
@Convert(RawProcessResult.ExternalConverter.class)
public class RawProcessResult extends ProcessResult {

    public HashMap<String, String> mMap;

    public static class ExternalConverter implements Converter<RawProcessResult> {
        /**
         * Recursive walk. For input <a><b>x</b></a>, "a" is stored under key "a" and "b" under
         * "a.b", each with its own text value.
         */
        private static void parse(InputNode inputNode, String parent, RawProcessResult out) throws Exception {
            InputNode root;
            while ((root = inputNode.getNext()) != null) {
                String name = root.getName();
                String key = parent != null ? StringUtils.concat(parent, ".", name) : name;
                String value = root.getValue();
                // Only top-level status elements go to the dedicated fields, and they are not
                // walked further. A nested "status" element lands in mMap under its path.
                if (parent == null) {
                    if ("status".equals(name)) {
                        out.mStatus = value;
                        continue;
                    } else if ("request_id".equals(name)) {
                        out.mRequestId = value;
                        continue;
                    } else if ("err_code".equals(name)) {
                        out.mErrorCode = value;
                        continue;
                    } else if ("description".equals(name)) {
                        out.mDescription = value;
                        continue;
                    }
                }
                out.mMap.put(key, value);
                // Descends after storing, so a parent element appears in the map before its
                // children.
                parse(root, key, out);
            }
        }

        @Override
        public RawProcessResult read(InputNode node) {
            RawProcessResult out = new RawProcessResult();
            try {
                // The map must exist before parse runs. If parsing throws, the partly filled
                // result is still returned and the exception is only printed.
                out.mMap = new HashMap<>();
                parse(node, null, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return out;
        }

        @Override
        public void write(OutputNode node, RawProcessResult value) {

        }

    }
}
