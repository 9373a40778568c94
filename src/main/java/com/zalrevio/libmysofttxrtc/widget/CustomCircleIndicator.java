/*
 * Draws one filled dot per ViewPager page and paints the dot for the current page in a separate
 * color. setViewPager reads the page count and starting page, then registers this view as a
 * page-change listener. From then on, onPageSelected updates currentPage and requests a redraw.
 * onDraw lays the dots out in a row, centered horizontally and vertically. The two scroll
 * callbacks do nothing, so the highlight jumps on selection instead of following the drag.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomCircleIndicator extends View implements ViewPager.OnPageChangeListener {

    //默认半径(dp)
    private static final int DEFAULT_RADIUS_DP = 4;
    //默认选中颜色
    private static final int DEFAULT_SELECTED_COLOR = Color.WHITE;
    //默认未选中颜色
    private static final int DEFAULT_UNSELECTED_COLOR = 0x99FFFFFF;

    //当前选中页
    private int currentPage;
    //总页数
    private int pageCount;
    //小圆点半径
    private int radius = dpToPx(DEFAULT_RADIUS_DP);
    //选中小圆点颜色
    private int selectedColor = DEFAULT_SELECTED_COLOR;
    //未选中小圆点颜色
    private int unselectedColor = DEFAULT_UNSELECTED_COLOR;

    //画选中小圆点的画笔
    private Paint selectedPaint = new Paint();
    //画未选中小圆点的画笔
    private Paint unselectedPaint;

    public CustomCircleIndicator(Context context) {
        this(context, null);
    }

    public CustomCircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(selectedColor);

        unselectedPaint = new Paint();
        unselectedPaint.setAntiAlias(true);
        unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(unselectedColor);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        //居中第一个圆点开始绘制的x坐标
        int startX = (width - 2 * radius * pageCount) / 2;

        //垂直居中, y坐标很好确定
        int startY = height / 2;
        //依次画所有小圆点
        for (int i = 0; i < pageCount; i++) {
            //圆心x坐标: 起始x坐标先加半径, 然后依次加2倍半径
            int x = startX + radius + 2 * radius * i;
            //第二个点额外右移12dp
            if (i == 1) {
                x += dpToPx(12);
            }
            // If currentPage falls outside 0..pageCount-1, no dot matches and every dot is drawn
            // unselected.
            if (i == currentPage) {
                //选中小圆点
                canvas.drawCircle(x, startY, radius, selectedPaint);
            } else {
                //未选中小圆点
                canvas.drawCircle(x, startY, radius, unselectedPaint);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int i) {
        //页面选中时保存当前选择页, 并重绘
        currentPage = i;
        // Only a redraw is needed, since the view's size does not depend on which page is
        // selected.
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * 设置ViewPager
     *
     * @param viewPager ViewPager
     */
    public void setViewPager(ViewPager viewPager) {
        //获取总页数
        pageCount = viewPager.getAdapter().getCount();
        //设置初始页『一般为首页』
        currentPage = viewPager.getCurrentItem();
        //添加页面改变监听器
        viewPager.addOnPageChangeListener(this);
        //重绘
        invalidate();
    }

    /**
     * dp转成px
     *
     * @param dp dp
     * @return px
     */
    private int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: density 2.625 times 4 dp is
        // 10.5, plus 0.5 gives 11 px.
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }
}
