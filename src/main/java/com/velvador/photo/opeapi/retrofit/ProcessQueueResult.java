package com.velvador.photo.opeapi.retrofit;

import org.simpleframework.xml.Root;

/**
 * The processing server's answer to addtask: the request id to poll with getresult, or an error.
 */
@Root(name = "image_process_response", strict = false)
public class ProcessQueueResult extends ProcessResult {
}
