/*
 * Runs a Carousel transition: sets E's duration to R_2, then calls E.r with J when Q is below D
 * and with K otherwise, passing R_2 both times.
 */
package unnamed;

import androidx.constraintlayout.helper.widget.Carousel;

public final class CarouselTransitionRunnable implements Runnable {
    public final Carousel carousel;

    public CarouselTransitionRunnable(Carousel carousel) {
        this.carousel = carousel;
    }

    @Override
    public void run() {
        Carousel $this = carousel;

        $this.E.setTransitionDuration($this.R_2);

        if ($this.Q < $this.D) {
            $this.E.r($this.J, $this.R_2);
        } else {
            $this.E.r($this.K, $this.R_2);
        }
    }
}
