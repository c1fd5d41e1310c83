// Stand-in for CircularMusicProgressBar (info.abdolahi), which the registry does not serve: an image shown in a circle with a ring around it.
package info.abdolahi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularMusicProgressBar extends ImageView {
    private static final int RING_COLOR = 0xFF2BAE9D;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final float ringWidth;

    public CircularMusicProgressBar(Context context) {
        this(context, null);
    }

    /**
     * attrs are not read: the ring is always a full 2 dp RING_COLOR circle, without the library's
     * border settings or progress arc.
     */
    public CircularMusicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = 2 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(RING_COLOR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - ringWidth;
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius + ringWidth / 2f, ringPaint);
    }
}
