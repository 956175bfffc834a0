/*
 * Gives a clip one fixed transition sized to its layer. TransitionGeneratorListLambda is a
 * stateless function object taking a ClipPainter and a layer Size. It builds a single
 * AbsStickersPainter.Action from a constant list of coordinates and a list of 120 frame times,
 * spread evenly over about four seconds. That action replaces the clip's action list, the clip's
 * playback time is cleared, and the clip is refreshed. Nothing is stored between calls, so
 * applying it again gives the same result.
 */
package com.velvador.photostudio.draw

import com.velvador.stickers.controls.AbsStickersPainter
import com.velvador.stickers.controls.ClipPainter
import com.velvador.stickers.models.Size
import com.velvador.stickers.utils.DisplayDimension
import kotlin.math.max

/**
 * Because it is an object implementing the function type, this single instance can be passed
 * wherever a (ClipPainter, Size) -> Unit callback is expected, and it is called with ordinary call
 * syntax.
 */
object TransitionGeneratorListLambda : (ClipPainter, Size) -> Unit {
    /**
     * Works entirely by changing the state of the given clip; the layer size only affects the
     * scale value passed to the action.
     */
    override fun invoke(clip: ClipPainter, layerSize: Size) {
        // run returns the value of its lambda, so action is the Action built inside the block,
        // with TransitionGenerator as the block's receiver.
        val action = TransitionGenerator.run {
            // The scale is max(1, height / width) times the display width divided by 6.5. Because
            // height is converted to Float, the division is not integer division. For example, a
            // 1080x1920 layer on a display 1080 wide gives a ratio of about 1.778, and 1.778 ×
            // 1080 / 6.5 ≈ 295.4. A 1920x1080 landscape layer has a ratio of 0.5625, which is
            // clamped to 1, so the scale is 1080 / 6.5 ≈ 166.2. The coordinate list is used as
            // given, with no per-call changes.
            AbsStickersPainter.Action(
                false,
                max(1f, (layerSize.height.toFloat() / layerSize.width)) * DisplayDimension.width / 6.5f, 0f,
                listOf(
                    -.06579f, .05283f, .11906f, .03571f,
                    .30450f, .02220f, .49045f, .01273f, .67675f, .00778f, .86317f, .00792f, 1.04941f, .01383f,
                    1.23499f, .02627f, 1.41926f, .04611f, 1.47458f, .15435f,
                    1.30942f, .16874f, 1.12509f, .14922f, .93932f, .13837f, .75296f, .13500f, .56659f, .13810f,
                    .38056f, .14676f, .19511f, .16019f, .01031f, .17753f, -.13372f, .24095f, -.05199f, .32106f,
                    .13173f, .29919f, .31718f, .28575f, .50320f, .27699f, .68953f, .27268f, .87595f, .27338f,
                    1.06210f, .28037f, 1.24714f, .29613f, 1.42857f, .32589f, 1.60422f, .36982f, 1.76879f,
                    .43072f,
                    1.67201f, .47842f, 1.48717f, .46182f, 1.30416f, .43677f, 1.12076f, .41317f, .93624f, .39450f,
                    .75040f, .38440f, .56403f, .38564f, .37853f, .39845f, .19487f, .42094f, .01327f, .45061f,
                    -.16583f, .48700f, -.33728f, .53799f, -.30183f, .60580f, -.11611f, .59758f, .06669f,
                    .57191f,
                    .24981f, .54728f, .43450f, .52946f, .62046f, .52043f, .80686f, .52102f, .99275f, .53079f,
                    1.17746f, .54855f, 1.36066f, .57286f, 1.54189f, .60359f, 1.71761f, .64714f, 1.84458f,
                    .73057f,
                    1.66866f, .75544f, 1.48471f, .73481f, 1.30388f, .70285f, 1.12155f, .67554f, .93704f, .65696f,
                    .75094f, .64995f, .56471f, .65523f, .37963f, .67087f, .19608f, .69385f, .01383f, .72149f,
                    -.16633f, .75513f, -.33077f, .81376f, -.19377f, .86937f, -.00804f, .86296f, .17207f, .82930f,
                    .35558f, .80629f, .54084f, .79170f, .72697f, .78434f, .91338f, .78403f, 1.09948f, .79167f,
                    1.28402f, .81000f, 1.46218f, .84772f, 1.42762f, .90152f, 1.24140f, .90764f, 1.05502f, .91069f,
                    .86868f, .91478f, .68250f, .92171f, .49677f, .93308f, .31210f, .95101f, .12996f, .97881f,
                    -.04553f, 1.02269f, -.19989f, 1.09516f, -.32253f, 1.19401f, -.36880f, 1.29933f, -.19798f,
                    1.24949f, -.04282f, 1.17676f, .12540f, 1.12077f, .30430f, 1.08406f, .48726f, 1.05894f, .67218f,
                    1.04230f, .85809f, 1.03263f, 1.04446f, 1.02920f, 1.23085f, 1.03170f, 1.41689f, 1.04012f, 1.60213f,
                    1.05486f, 1.78455f, 1.08137f, 1.82357f, 1.15721f, 1.64189f, 1.18414f, 1.45613f, 1.17732f,
                    1.27028f,
                    1.16719f, 1.08394f, 1.16293f, .89752f, 1.16354f, .71129f, 1.16944f, .52571f, 1.18189f, .34187f,
                    1.20352f, .16297f, 1.24001f, .00341f, 1.30629f, .04411f, 1.36820f, .22856f, 1.34925f, .41270f,
                    1.32869f, .59751f, 1.31141f, .78309f, 1.29898f, .96927f, 1.29240f, 1.15568f, 1.29253f, 1.34176f,
                    1.30015f
                ),
                // keyframe times in milliseconds, one per frame at 30 fps
                listOf(
                    0, 33, 67, 100, 133, 167, 200, 233, 267, 300, 333, 367, 400, 433, 467,
                    500, 533, 567, 600, 633, 667, 700, 733, 767, 800, 833, 867, 900, 933, 967,
                    1000, 1033, 1067, 1100, 1133, 1167, 1200, 1233, 1267, 1300, 1333, 1367, 1400, 1433, 1467,
                    1500, 1533, 1567, 1600, 1633, 1667, 1700, 1733, 1767, 1800, 1833, 1867, 1900, 1933, 1967,
                    2000, 2033, 2067, 2100, 2133, 2167, 2200, 2233, 2267, 2300, 2333, 2367, 2400, 2433, 2467,
                    2500, 2533, 2567, 2600, 2633, 2667, 2700, 2733, 2767, 2800, 2833, 2867, 2900, 2933, 2967,
                    3000, 3033, 3067, 3100, 3133, 3167, 3200, 3233, 3267, 3300, 3333, 3367, 3400, 3433, 3467,
                    3500, 3533, 3567, 3600, 3633, 3667, 3700, 3733, 3767, 3800, 3833, 3867, 3900, 3933, 3967
                ),
                null
            )
        }
        // Clearing before adding leaves exactly one action on the clip, so earlier actions are
        // dropped and repeated calls never build up duplicates.
        clip.actions.clear()
        clip.actions.add(action)
        // The clip is left stopped, so applying the transition alone never starts playback.
        clip.playbackTime = null
        // Refresh comes after the action list is set, so it sees the final state.
        clip.refresh()
    }
}
