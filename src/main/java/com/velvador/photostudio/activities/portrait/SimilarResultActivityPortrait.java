/*
 * Subclasses SimilarResultActivity with an empty body, so all behavior is inherited.
 */
package com.velvador.photostudio.activities.portrait;

import com.velvador.photostudio.activities.SimilarResultActivity;

public class SimilarResultActivityPortrait extends SimilarResultActivity
{

}
