package com.velvador.photo.opeapi.retrofit;

import android.text.TextUtils;

import com.velvador.photo.opeapi.exceptions.AnotherPhoto;
import com.velvador.photo.opeapi.exceptions.BadImage;
import com.velvador.photo.opeapi.exceptions.BadKey;
import com.velvador.photo.opeapi.exceptions.ImageIsTooLarge;
import com.velvador.photo.opeapi.exceptions.ImageUrlNotFound;
import com.velvador.photo.opeapi.exceptions.InvalidRectangle;
import com.velvador.photo.opeapi.exceptions.MouthClosed;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photo.opeapi.exceptions.NoSuchTemplate;
import com.velvador.photo.opeapi.exceptions.OpeApiException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The processing server's answer to getresult: status (OK, InProgress or Error), the request id,
 * on error err_code and description, and when done the result url with its variants, masks and
 * face points.
 */
@Root(name = "image_process_response", strict = false)
public class ProcessResult {
    public static final String STATUS_OK = "OK";
    public static final String STATUS_IN_PROGRESS = "InProgress";

    @Element(name = "status", required = false)
    public String mStatus;
    @Element(name = "request_id", required = false)
    public String mRequestId;
    @Element(name = "err_code", required = false)
    public String mErrorCode;
    @Element(name = "description", required = false)
    public String mDescription;
    @Element(name = "result_url", required = false)
    public String mResultUrl;
    @ElementList(name = "results", required = false)
    public List<ResultVariant> mVariants;
    @ElementList(name = "masks", required = false)
    public List<Mask> mMasks;
    @Element(name = "face_points", required = false)
    public String mFacePoints;

    public boolean isInProgress() {
        return STATUS_IN_PROGRESS.equalsIgnoreCase(mStatus);
    }

    public boolean isOk() {
        return STATUS_OK.equalsIgnoreCase(mStatus);
    }

    /** Throws the error the server reported, as the exception of its err_code. */
    public void throwIfError() throws OpeApiException {
        if (isOk() || isInProgress()) return;
        final String code = mErrorCode;
        final String description = mDescription;
        if (BadKey.ERROR_CODE.equals(code)) throw new BadKey();
        int number;
        try {
            number = TextUtils.isEmpty(code) ? 0 : Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            throw new OpeApiException(code, description);
        }
        switch (number) {
            case NoFace.ERROR_CODE:
                throw new NoFace(description);
            case InvalidRectangle.ERROR_CODE:
                throw new InvalidRectangle(description);
            case BadImage.ERROR_CODE:
                throw new BadImage(description);
            case NoSuchTemplate.ERROR_CODE:
                throw new NoSuchTemplate(description);
            case MouthClosed.ERROR_CODE:
                throw new MouthClosed(description);
            case AnotherPhoto.ERROR_CODE:
                throw new AnotherPhoto(description);
            case ImageUrlNotFound.ERROR_CODE:
                throw new ImageUrlNotFound(description);
            case ImageIsTooLarge.ERROR_CODE:
                throw new ImageIsTooLarge(description);
            default:
                throw new OpeApiException(code, description);
        }
    }
}
