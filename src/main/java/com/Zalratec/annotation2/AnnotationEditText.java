/*
 * Edits a free-text annotation in place: an EditText placed in a FrameLayout by its left and top
 * margins and width, with sizes converted from page units through the host view. setCacheAnno
 * binds a TextAnnotationEditor and copies its bounds, size, colour and text into the view.
 * EditTextWatcher and EditLayoutListener then vet edits and record layout changes, calling
 * syncLines to push the wrapped text to the annotation and host. Fields such as bounds, maxY,
 * rejected and overflowed are shared with those listeners, and reset clears them before reuse.
 */
package com.Zalratec.annotation2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Zalratec.annotation.AnnotationView;

import java.io.File;

public final class AnnotationEditText extends EditText {
    private Context context;
    AnnotationView host;
    /**
     * Inner padding in view pixels on all four sides, read from the annotation in setFontSize;
     * wrapped width and height both count it twice.
     */
    float padding;
    /**
     * Cursor and text snapshot taken in EditTextWatcher.beforeTextChanged and restored when an
     * edit is refused.
     */
    int lastSelection;
    String lastText;
    TextAnnotationEditor annotation;
    /**
     * Box last recorded by EditLayoutListener in parent coordinates. All zeros means nothing is
     * recorded yet, and updateBounds falls back to it when a resize would pass maxY.
     */
    Rect bounds = new Rect(0, 0, 0, 0);
    /**
     * Set by EditTextWatcher when an insertion is refused; overflowed separates overflow past maxY
     * from a refused character and picks the toast.
     */
    boolean rejected;
    /**
     * Lowest y in parent coordinates that the box bottom may reach; Integer.MAX_VALUE means no
     * limit until setLimitY is called.
     */
    int maxY = Integer.MAX_VALUE;
    boolean overflowed;
    private GestureDetector.OnGestureListener gestureListener;
    private GestureDetector gestureDetector;

    public AnnotationEditText(Context context, AnnotationView host) {
        super(context);
        this.context = context;
        File fontFile = new File("/data/data/com.tencent.mtt/files/font/QBSansChinese.ttf");
        if (fontFile.exists()) {
            Typeface faceFont = Typeface.createFromFile(fontFile);
            setTypeface(faceFont);
        }
        this.host = host;

        setGravity(Gravity.TOP | Gravity.LEFT);
        setIncludeFontPadding(false);
        setBackgroundColor(0x00000000);
        setLongClickable(false);
        setFocusable(true);


        // Width stays 0 until setCacheAnno or updateBounds sets it, and position is carried only
        // by the margins under top-left gravity, which the coordinate maths here assumes.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        setLayoutParams(layoutParams);

        gestureListener = new EditGestureListener(this);
        gestureDetector = new GestureDetector(context, gestureListener);

        getViewTreeObserver().addOnGlobalLayoutListener(new EditLayoutListener(this));
        addTextChangedListener(new EditTextWatcher(this, context));
    }

    /**
     * Turns each line break made by wrapping into an explicit newline. Typed newlines and carriage
     * returns are skipped and re-created from the layout's line numbers: if 'abcd' wraps after
     * 'ab', the result is 'ab\ncd', and 'a\n\nb' keeps both newlines because 'b' sits two lines
     * below 'a'. A trailing newline with nothing after it is dropped, and without a layout the
     * text passes through unchanged.
     */
    final void syncLines(String text) {
        final Layout layout = getLayout();
        if (layout != null) {
            StringBuilder builder = new StringBuilder();

            int vLine = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                String s = c + "";
                if (TextUtils.equals("\r", s)) continue;
                if (TextUtils.equals("\n", s)) continue;
                int line = layout.getLineForOffset(i);
                if (!TextUtils.equals("\n", s) && line > vLine) {
                    while (vLine < line) {
                        builder.append("\n");
                        vLine++;
                    }
                }
                builder.append(c);
            }
            text = builder.toString();
        }
        if (annotation != null) {
            annotation.setText(text);
        }
        host.showText(text);
    }

    /**
     * lastText and lastSelection are cleared after setText("") because the watcher's
     * beforeTextChanged can overwrite them during that call.
     */
    public final void reset() {
        annotation = null;
        maxY = Integer.MAX_VALUE;
        setText("");
        padding = 0;
        lastSelection = 0;
        lastText = "";
        rejected = false;
        overflowed = false;
        bounds = new Rect(0, 0, 0, 0);
    }

    /**
     * Gives every text a FixedLineHeightSpan of the text size truncated to int, so each line is
     * that many pixels tall. A SpannableStringBuilder is marked in place, other text is copied,
     * and null is ignored. EditTextWatcher.afterTextChanged looks for this span.
     */
    @Override
    public final void setText(CharSequence text, TextView.BufferType type) {
        if (text == null) return;

        int fixLineHeight = ((int) getTextSize());
        SpannableStringBuilder alabel;
        if (text instanceof SpannableStringBuilder) {
            alabel = (SpannableStringBuilder) text;
            alabel.setSpan(new FixedLineHeightSpan(fixLineHeight), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            alabel = new SpannableStringBuilder(text);
            alabel.setSpan(new FixedLineHeightSpan(fixLineHeight), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.setText(alabel, type);
    }

    /**
     * annotation must be assigned before setFontSize, which reads its page and padding. A null
     * argument leaves the current binding.
     */
    public final void setCacheAnno(TextAnnotationEditor anno) {
        if (anno == null) {
            return;
        }
        annotation = anno;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.width = (int) annotation.getBounds().width();
        layoutParams.leftMargin = (int) annotation.getBounds().left;
        layoutParams.topMargin = (int) annotation.getBounds().top;
        setFontSize(annotation.getFontSize());
        setFontColor(annotation.getFontColor());
        setText(annotation.getText());
        setSelection(getText().toString().length());
    }

    public final void applyStyle(int fontSize, String color) {
        // setFontSize reads the annotation, so with none attached only the colour is applied.
        if(fontSize > 0 && annotation != null) {
            setFontSize(fontSize);
        }
        // An unparsable string makes Color.parseColor throw after any new font size has already
        // reached the view.
        int intColor = Color.parseColor(color);
        setTextColor(intColor);
        if(annotation != null){
            if(fontSize > 0) {
                annotation.setFontSize(fontSize);
            }
            // The baseline is recomputed from the resized paint, and the colour is stored as 0..1
            // floats; e.g. '#FF8000' becomes {1.0, 0.502, 0.0}. Re-setting the text below rebuilds
            // its span for the new size.
            annotation.setBaseLine(getAscentOffset(getPaint()));
            annotation.setFontColor(new float[]{Color.red(intColor) / 255.0f, Color.green(intColor) / 255.0f, Color.blue(intColor) / 255.0f});
        }
        setText(getText());
        setSelection(getText().toString().length());
        requestLayout();
    }

    private void setFontSize(float fSize) {
        // Converts the page-space size to view pixels for the annotation's page. Padding 0 counts
        // as unset and becomes 24 page units converted the same way, written back so later calls
        // reuse it.
        float size = host.convertLength(annotation.getPageNumber(), fSize);
        padding = annotation.getPadding();
        if(padding==0){
            padding = host.convertLength(annotation.getPageNumber(), 24);
            annotation.setPadding(padding);
        }

        setPadding((int)padding, (int)padding, (int)padding, (int)padding);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        setTextHint((int) size);
    }

    /**
     * Rebuilds the hint only when it is empty or its span height differs from size, so repeated
     * calls with the same size keep the current hint.
     */
    private void setTextHint(int size) {
        CharSequence hint = getHint();
        boolean isCorrectLineHeight = false;
        if (hint instanceof SpannableStringBuilder) {
            SpannableStringBuilder spannable = (SpannableStringBuilder) hint;
            FixedLineHeightSpan[] spans = spannable.getSpans(0, hint.length(), FixedLineHeightSpan.class);
            if (spans.length > 0) {
                isCorrectLineHeight = spans[0].getHeight() == size;
            }
        }
        if (TextUtils.isEmpty(getHint()) || !isCorrectLineHeight) {
            SpannableStringBuilder alabel = new SpannableStringBuilder("请输入文字");
            alabel.setSpan(new FixedLineHeightSpan(size), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setHint(alabel);
            setHintTextColor(0xFFAAAAAA);
        }
    }

    private void setFontColor(float[] color) {
        // Anything but three components is ignored. API 26 and later use the float Color.rgb;
        // earlier levels scale to 0..255 and truncate, so 0.5 becomes 127.
        if (color == null || color.length != 3) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setTextColor(Color.rgb(color[0], color[1], color[2]));
        else
            setTextColor(Color.rgb((int) (color[0] * 255), (int) (color[1] * 255), (int) (color[2] * 255)));
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touch events are not consumed by the editor
        return false;
    }

    /**
     * After moving the box to b, checks whether the text, rewrapped at the new width, still ends
     * above maxY. If it does not, the annotation and layout params return to the last recorded
     * bounds and no layout is requested.
     */
    public final void updateBounds(RectF b) {
        int lm = (int) b.left;
        int tm = (int) b.top;
        int w = (int) b.width();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        layoutParams.width = w;
        layoutParams.leftMargin = lm;
        layoutParams.topMargin = tm;

        // 判定是否超了
        float calHeight = 0;
        // E.g. width 300 with padding 24 wraps at 252. calHeight is top margin + last line bottom
        // + padding twice; a width not above twice the padding leaves it 0.
        int textViewWidth = (int) (w - padding * 2);
        if (textViewWidth > 0) {
            StaticLayout layout = new StaticLayout(getText(), getPaint(), textViewWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            int line = getSelectionBottom(layout, getText().toString().length());
            calHeight = line + padding;
        }

        //如果大于限制的最大高度
        if (calHeight > maxY) {
            annotation.setBounds(new RectF(bounds));
            layoutParams.width = bounds.width();
            layoutParams.leftMargin = bounds.left;
            layoutParams.topMargin = bounds.top;
            return;
        }

        if (calHeight > host.getHalfHeight()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        requestLayout();
    }

    //单行高度
    public final float getSingleLineHeight() {
        // Equals the text size because FixedLineHeightSpan holds each line at that height.
        float v = getTextSize();
        return v;
    }

    public final void showEditorAndKeyboard() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, 0);

        host.flushEdits();
        updateSelectionY();
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        host.resumeReader();
    }

    /**
     * Top-to-baseline distance of a line scaled to exactly the text size. E.g. top -40, bottom 10
     * and size 40 give 40 / 50 * 40 = 32.
     */
    static float getAscentOffset(Paint p) {
        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        float offset = -fontMetrics.top / (fontMetrics.bottom - fontMetrics.top) * p.getTextSize();
        return offset;
    }

    /**
     * The point, in parent coordinates, is clamped half a line or 5 px inside any padded edge it
     * passes, then shifted into layout coordinates. Without a layout nothing happens.
     */
    public final void selectAt(float x, float y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        float mLineHeight = getSingleLineHeight();
        float top = padding + params.topMargin;
        float bottom = getMeasuredHeight() + params.topMargin - padding;
        float left = padding + params.leftMargin;
        float right = params.leftMargin + getMeasuredWidth() - padding;
        if (y < top) {
            y = top + mLineHeight / 2;
        }

        if (y > bottom) {
            y = bottom - mLineHeight / 2;
        }
        if (x < left) {

            x = left + 5;
        }
        if (x > right) {
            x = right - 5;
        }

        x = x - params.leftMargin - padding;
        y = y - params.topMargin - padding;

        String text = getText().toString();
        Layout aLayout = getLayout();
        if (aLayout == null) return;
        int selection;
        Rect rect = new Rect();
        // Finds the first offset below length − 1 whose line contains y, then walks that line
        // until x falls between two adjacent characters or the next character starts another line.
        // Empty text skips the loop and selects 0.
        for (selection = 0; selection < text.length() - 1; selection++) {
            int line = aLayout.getLineForOffset(selection);
            aLayout.getLineBounds(line, rect);
            if (y > rect.top && y < rect.bottom) {
                // Walk along the hit line until the character under x or the line end
                for (; selection != text.length() - 1; selection++) {
                    int line2 = aLayout.getLineForOffset(selection + 1);
                    if (line2 != line) {
                        break;
                    }
                    float xLine1 = aLayout.getPrimaryHorizontal(selection);
                    float xLine2 = aLayout.getPrimaryHorizontal(selection + 1);
                    if (x > xLine1 && x < xLine2) {
                        break;
                    }
                }
                break;
            }
        }

        // Reaching length − 1 also means no line matched; the caret goes past the last character
        // only when the point lies right of it on the last line.
        if (selection == text.length() - 1) {
            int line = aLayout.getLineForOffset(text.length());
            aLayout.getLineBounds(line, rect);
            float xIn = aLayout.getPrimaryHorizontal(text.length());
            if (x > xIn && ((y > rect.top && y < rect.bottom))) {
                selection = text.length();
            }
        }

        setSelection(selection);

        showEditorAndKeyboard();
    }

    /**
     * A result of -1 (no layout yet) sends no scroll to the host.
     */
    final void updateSelectionY() {
        Layout aLayout = getLayout();
        float caretY = getSelectionBottom(aLayout, getSelectionStart());
        if (caretY != -1) {
            host.scrollEditor(caretY);
        }
    }

    //获取选择点下沿
    private int getSelectionBottom(Layout aLayout, int selection) {
        if (aLayout == null) {
            return -1;
        }
        // E.g. top margin 100, line bottom 60 and padding 24 give 184.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int lineIndex = aLayout.getLineForOffset(selection);
        Rect rect = new Rect();
        aLayout.getLineBounds(lineIndex, rect);
        return (int) (params.topMargin + rect.bottom + padding);
    }

    public final void setLimitY(int y) {
        maxY = y;
    }
}
