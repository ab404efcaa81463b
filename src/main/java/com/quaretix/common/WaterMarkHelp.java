/*
 * Static helpers add a full-size transparent layer at the bottom of an activity's content view and
 * later paint a text watermark as that layer's background. setWaterMsg acts only when
 * SwpConfig.WATER_PRINT is 1 and a view with id waterMark_view exists, so addWaterView must run
 * before it. Instances of the class are the Drawable used as that background. Each instance
 * repeats its labels across the bounds on a rotated canvas, with alternate rows shifted sideways.
 */
package com.quaretix.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quaretix.mobile.R;
import com.quaretix.mobile.SwpConfig;

import java.util.ArrayList;
import java.util.List;

public class WaterMarkHelp extends Drawable {
    public static View addWaterView(Activity activity) {

        RelativeLayout view = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setId(R.id.waterMark_view);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Index 0 places the layer before all existing children, so it is drawn first and the
        // activity's own views paint over the watermark.
        content.addView(view, 0);

        return view;
    }

    public static void setWaterMsg(final Activity activity, final String msg) {
        // 水印功能
        if (SwpConfig.WATER_PRINT == 1) {
            final View watermark_view = activity.findViewById(R.id.waterMark_view);
            if (watermark_view != null) {
                // Values 1, 10 and 1 mean the animator runs from 1 to 10 over 1 millisecond; the
                // animated value is never read, it only triggers the background update below.
                setWaterPrintText(activity, 1, 10, 1, msg, watermark_view);
            }
        }
    }

    private static void setWaterPrintText(final Activity activity, float startValue, float endValue, long duratTime, final String msg, final View waterPrintView) {
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(startValue, endValue);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every update frame posts the background change to the UI thread, since a view's
                // background may only be changed there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // TextUtils.isEmpty is true for null as well as "", so either one clears
                        // the watermark instead of drawing an empty label.
                        if (!TextUtils.isEmpty(msg)) {
                            List<String> labels = new ArrayList<String>();
                            labels.add(msg);

                            // Builds a single-label drawable drawn at -45 degrees with a 12 sp
                            // font.
                            waterPrintView.setBackgroundDrawable(new WaterMarkHelp(activity, labels, -45, 12));
                        } else {
                            waterPrintView.setBackgroundDrawable(null);
                        }
                    }

                });
            }

        });
        valueAnimator.setDuration(duratTime);
        valueAnimator.start();
    }


    //***********************************************End 水印相关***********************************************//


    private Context context;
    private Paint paint = new Paint();
    private List<String> labels;
    private int degress;
    private int fontSize;

    /**
     * labels must hold at least one entry, because draw measures labels.get(0) to size the grid;
     * degress is a rotation in degrees and textsize is in sp.
     */
    public WaterMarkHelp(Context context, List<String> labels, int degress, int textsize) {
        this.labels = labels;
        this.context = context;
        this.degress = degress;
        this.fontSize = textsize;

    }

    /**
     * Alpha requests are ignored; the text colour set in draw is always used.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // UNKNOWN tells the framework nothing about which pixels this drawable covers.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void draw(Canvas canvas) {
        //获取Drawable的绘制边界，代表所要设置背景的View的宽高
        int x = getBounds().right;
        int y = getBounds().bottom;

        canvas.drawColor(Color.parseColor("#00F3F5F9"));
        paint.setColor(Color.parseColor("#44A7A7A7"));
        paint.setAntiAlias(true);
        // The sp size is converted to pixels on every draw, so the current font scale is applied.
        paint.setTextSize(sp2px(context, fontSize));

        // save and restore bracket the rotation so it does not affect anything else drawn on the
        // same canvas.
        canvas.save();
        //设置画布旋转角度
        canvas.rotate(degress);
        //定义文本的描绘宽度
        float textWidth = paint.measureText(labels.get(0));
        // Row counter: odd rows start one text width further right. With a bottom of 1000, rows
        // fall at 100, 280, 460, 640, 820 and 1000, because the step is y/10 + 80 = 180. Each row
        // starts at -x so text still covers the left side after rotation, and columns step by two
        // text widths.
        int index = 0;
        //首先绘制最上面的一行
        for (int positionY = y / 10; positionY <= y; positionY = positionY + y / 10+80) {
            //奇数行向右错开一个文本宽度
            float fromX = -x + (index++ % 2) * textWidth;

            //依次递增的绘制同一行的文字
            for (float positionX = fromX; positionX < x; positionX = positionX + 2 * textWidth) {
                //遍历所有的文本数据信息
                int tempKY=0;
                for (String tempValue : labels) {
                    // Each further label in the list is drawn 50 pixels below the previous one at
                    // the same position.
                    canvas.drawText(tempValue, positionX, positionY+tempKY, paint);
                    tempKY=tempKY+50;
                }
            }
        }
        canvas.restore();
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font-size setting; adding 0.5 before the cast rounds
        // positive values, e.g. 12 sp at 3.0 gives 36.5, then 36.
        return (int) (spValue * fontScale + 0.5f);
    }
}
