/*
 * An empty subclass that adds nothing to ResultFragment.
 */
package com.velvador.photostudio.fragments;

public class ProBannerResultFragment extends ResultFragment {
}
