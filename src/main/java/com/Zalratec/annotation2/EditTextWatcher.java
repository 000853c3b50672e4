/*
 * Vets each edit to the editor and rolls back refused ones. beforeTextChanged snapshots text and
 * cursor, and onTextChanged sets rejected and overflowed for insertions that pass maxY or contain
 * refused characters. afterTextChanged then restores the snapshot with a toast, re-applies the
 * line-height span, or syncs lines and scroll. The restore calls setText, which re-enters these
 * callbacks.
 */
package com.Zalratec.annotation2;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EditTextWatcher implements TextWatcher {

    private AnnotationEditText editor;
    private Context context;

    EditTextWatcher(AnnotationEditText host, Context context) {
        this.editor = host;
        this.context = context;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // While rejected is set the snapshot is kept, so the restore's own change cannot overwrite
        // the text it restores.
        if (!editor.rejected) { //只有没有被屏蔽的字符串才会被处理
            editor.lastSelection = start;
            editor.lastText = s.toString();
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only net insertions are vetted; deletions and equal-length replacements fall through and
        // clear both flags.
        if (count - before > 0) {
            if (!editor.rejected) {
                String text = s.toString();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editor.getLayoutParams();
                //判定是否超限
                Layout aLayout = editor.getLayout();
                if(aLayout!=null){
                    // Bottom of the line holding the last character plus top margin and both
                    // paddings; e.g. 500 + 280 + 48 = 828 is refused when maxY is 800.
                    int lineIndex = aLayout.getLineForOffset(text.length()-1);
                    Rect rect = new Rect();
                    aLayout.getLineBounds(lineIndex, rect);

                    int totalHeight = (int) (layoutParams.topMargin + rect.bottom + editor.padding*2);
                    if(totalHeight>editor.maxY){
                        //移除了之后不允许插入了
                        editor.rejected = true;
                        editor.overflowed = true;
                        return;
                    }
                }

                CharSequence insertChar = s.subSequence(start, start + count);
                boolean contains = false;
                String insertString = insertChar.toString();
                // Refuses any inserted char from 0xFF up to 0x2DFF, then any match of the pattern
                // in emojiRegexs.
                for (int i = 0, length = insertString.length(); i < length; i++) {
                    char c = insertString.charAt(i);
                    //不能包含其他字符
                    if (c >= 0xFF && c < 0x2E00) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    String[] emojiRegexs = {"[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\ud83e\udc00-\ud83e\udfff]"};
                    Pattern emoji = Pattern.compile(emojiRegexs[0]);
                    Matcher emojiMatcher = emoji.matcher(insertString);
                    if (emojiMatcher.find()) contains = true;
                }

                if (contains) {
                    editor.rejected = true;
                    return;
                }

            }
        }

        // Accepted insertions and every non-insertion clear a refusal left by the previous change.
        editor.rejected = false;
        editor.overflowed = false;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String ss = s.toString();
        // Empty text skips both the restore and the sync.
        if (TextUtils.isEmpty(ss)) return;
        if (editor.rejected) {
            if(editor.overflowed){
                Toast.makeText(context, "文字超出区域无法显示", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context, "暂不支持添加特殊字符", Toast.LENGTH_SHORT).show();
            }
            editor.setText(editor.lastText);
            editor.setSelection(editor.lastSelection);
        } else {
            // Text without the span is re-set through the editor to regain it, keeping the caret;
            // otherwise wrapped lines go to the annotation and the host scrolls to the caret.
            FixedLineHeightSpan[] spans = s.getSpans(0, s.length(), FixedLineHeightSpan.class);
            if (spans.length == 0) {
                int pos = editor.getSelectionStart();
                editor.setText(s);
                editor.setSelection(pos);
                editor.requestLayout();
            } else {
                editor.syncLines(ss);
                editor.updateSelectionY();
            }
        }
    }
}
