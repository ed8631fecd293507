/*
 * Lays its children out in a grid of square cells mChildWidth pixels wide, with a column count
 * that depends on the display width rather than on the space the parent offers. onMeasure sets the
 * column count, the row count and the gap, spreading spare width evenly over columns + 1 gaps, and
 * onLayout then reads these values, so layout relies on a prior measure. Each child's grid
 * position comes from its view id, not its child index.
 */
package com.baidu.search.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.GridLayoutAnimationController;

public class GridLayout extends ViewGroup {
    String TAG = "GridLayout =======";
    private int mNumRows;
    private int mNumColumns;
    Context mContext;
    private int mPading = 10;
    private int mChildWidth = 100;
    
    public GridLayout(Context context) {
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mNumColumns = 3;
    }

    /** (non-Javadoc)
     * @see android.view.ViewGroup#attachLayoutAnimationParameters(android.view.View, android.view.ViewGroup.LayoutParams, int, int)
     */
    @Override
    protected void attachLayoutAnimationParameters(View child,
            LayoutParams params, int index, int count) {
        GridLayoutAnimationController.AnimationParameters animationParams =
            (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;

        if (animationParams == null) {
            animationParams = new GridLayoutAnimationController.AnimationParameters();
            params.layoutAnimationParameters = animationParams;
        }

        animationParams.count = count;
        animationParams.index = index;
        animationParams.columnsCount = mNumColumns;
        animationParams.rowsCount = mNumRows;

        // Row-major order: with 3 columns, index 7 is column 1, row 2.
        animationParams.column = index % mNumColumns;
        animationParams.row = index / mNumColumns;            
    }
    public int getChildWidth(){
        return mChildWidth;
    }
    /** (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager w= (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display d=w.getDefaultDisplay();
        int width = d.getWidth();
        // Widths up to 480 and up to 640 both give 4 columns, and up to 854 and up to 1024 both
        // give 7; only displays wider than 854 enlarge cells to 145.
        if (width <= 240) {
            mNumColumns = 2;
        } else if (width <= 360) {
            mNumColumns = 3;
        } else if (width <= 480) {
            mNumColumns = 4;
        } else if (width <= 640) {
            mNumColumns = 4;
        } else if (width <= 854) {
            mNumColumns = 7;
        } else if (width <= 1024) {
            mNumColumns = 7;
            mChildWidth = 145;
        } else {
            mNumColumns = 8;
            mChildWidth = 145;
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // spread the free horizontal space evenly around the columns
        mPading = (widthSize - mNumColumns * mChildWidth) / (mNumColumns + 1);
        // For example, widthSize 480 with 4 columns of 100 gives a gap of (480 - 400) / 5 = 16.
        int count = getChildCount();

        int i = 0;
        // Rounds count / columns up: 9 children in 4 columns need 3 rows.
        if (count % mNumColumns == 0) {
            i = count / mNumColumns;
        } else {
            i = count / mNumColumns + 1;
        }
        mNumRows = i;
        // Each row takes one cell plus one gap, so 3 rows with a gap of 16 measure (100 + 16) * 3
        // = 348; the parent's height spec is not consulted.
        int totalheight = (mChildWidth + mPading)*i ;
        setMeasuredDimension(widthSize, totalheight);
    }
    
    /** (non-Javadoc)
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = mNumColumns;
        int columnWdith = mChildWidth;
        int paddingLeft = mPading;
        int paddingTop = mPading;
        int suffaceheight = mChildWidth;

        int columnSpacing = paddingLeft;
        int rowSpacing = paddingTop;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);  
            // child ids encode the grid position as -1 - position
            int id = child.getId();
            // An id of -6 gives position 5, which with 4 columns is column 1, row 1.
            id = -1 - id;
            int column = id % columns;
            int row = id / columns;
            // With a gap of 16, column 1 starts at 16 + (16 + 100) * 1 = 132, and row 1 likewise
            // starts at top 132.
            int childLeft = paddingLeft + ((columnSpacing + columnWdith)
                    * column);
            int childTop = paddingTop + (row * (rowSpacing + suffaceheight));
            child.layout(childLeft, childTop, childLeft + mChildWidth, childTop + mChildWidth);
        }
    }
}
