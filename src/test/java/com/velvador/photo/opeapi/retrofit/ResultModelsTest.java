package com.velvador.photo.opeapi.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

/** What the processing server answers: result variants grouped into steps, and face points. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResultModelsTest {

    private static ResultVariant variant(String xml) throws Exception {
        return new Persister().read(ResultVariant.class, xml);
    }

    @Test
    public void variantsAreReadFromTheResultXmlAndGroupedIntoSteps() throws Exception {
        ResultVariant a = variant("<result template_name=\"a\" step=\"2\" limit=\"2\">http://x/a.jpg</result>");
        assertEquals("a", a.templateName);
        assertEquals("http://x/a.jpg", a.url);
        assertEquals(2, a.step);
        assertTrue(a.isMultiStepVariant());
        ResultVariant b = variant("<result template_name=\"b\" step=\"2\" limit=\"2\">u</result>");
        ResultVariant c = variant("<result template_name=\"c\">u</result>");
        ResultVariant d = variant("<result template_name=\"d\" step=\"1\">u</result>");
        assertFalse(c.isMultiStepVariant());

        ArrayList<ResultVariant.Step> steps = ResultVariant.Step.createSteps(new ArrayList<>(Arrays.asList(a, c, b, d)));
        assertEquals(2, steps.size());
        assertEquals(Arrays.asList(c, d), steps.get(0).resultVariants);
        assertEquals(1, steps.get(0).limit);
        assertEquals(Arrays.asList(a, b), steps.get(1).resultVariants);
        assertEquals(2, steps.get(1).limit);
        assertTrue(ResultVariant.Step.isMulti(steps));
        assertFalse(ResultVariant.Step.isMulti(ResultVariant.Step.createSteps(new ArrayList<>(Arrays.asList(c, d)))));
    }

    @Test
    public void stepIsCompleteOnceItsLimitIsChecked() {
        ResultVariant v = new ResultVariant();
        v.limit = 2;
        ResultVariant.Step step = new ResultVariant.Step(new ArrayList<>(Arrays.asList(v, v)));
        step.checked.add(1);
        assertFalse(step.isLimitCountChecked());
        step.checked.add(0);
        assertTrue(step.isLimitCountChecked());
    }

    @Test
    public void facePointsFindTheChin() {
        assertEquals(new Point(120, 340), FacePoints.parse("(8,120,340);(9,5,7);(bad);(3,1)").getPointChin());
        // A chin outside the picture is dropped.
        assertNull(FacePoints.parse("(8,120,10000)").getPointChin());
        assertNull(FacePoints.parse("(1,2)"));
    }
}
