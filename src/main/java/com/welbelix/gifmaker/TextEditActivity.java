/*
 * Edits the text and style of one TextElement in a full-screen editor that previews the result
 * live in a StrokeEditText. The caller hands over the element and an optional backdrop view
 * through static fields set by startEditText. onCreate takes them, and on save onClickOK writes
 * the element and the is-new flag back into statics before returning RESULT_OK. Three tabs switch
 * the lower action panel between the soft keyboard, a grid of preset modals and a customize panel.
 * The customize panel holds a colour palette, two font buttons and shadow and stroke switches.
 * Every control changes textElement and then calls updateTextStyle, which pushes all of the
 * element's style fields to the preview.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welbelix.canvas.TextElement;
import com.welbelix.canvas.TextModalInfo;
import com.welbelix.canvas.TextModalManager;
import com.welbelix.lib.BlurringView;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FontManager;
import com.welbelix.lib.HeightProvider;
import com.welbelix.lib.MSizef;
import com.welbelix.lib.StrokeEditText;

import java.util.ArrayList;

public class TextEditActivity extends AppCompatActivity  {
    /**
     * Request code passed to startActivityForResult, so the launching activity receives it back
     * with the result.
     */
    public static int TEXT_EDIT_ACTIVITY_REQUEST_CODE = 10001;

    /**
     * Handoff values written by startEditText. onCreate reads them once, and clears the view so
     * that only the running instance holds it.
     */
    private static View g_blurredView = null;
    private static int g_blurredHeight = 0;
    private View blurredView;
    private int blurHeight;

    private TextElement textElement;
    private boolean isNew = false;

    private Button tab1, tab2, tab3;
    private View arrow;

    private View font1Button, font2Button;
    private StrokeEditText editText;

    /**
     * Last measured keyboard height in pixels, defaulting to 250 dp in onCreate. Tabs 2 and 3
     * reuse it as the panel height so the layout does not jump when the keyboard is hidden.
     */
    private int keybaordHeight;
    View actionPannel;
    RecyclerView recyclerView;
    MyAdapter adapter;

    View customizeContainer;
    private Switch shadowSwitch, strokeSwitch;

    private int selectedFontIndex = 0;
    private int selectedColorIndex = 0;
    private int selectedModalIndex = 0;
    private ArrayList<View> colorBtns = new ArrayList<>();
    /**
     * Palette of 36 RRGGBB strings without alpha. Indices 0–17 fill the first swatch row and 18–35
     * the second, so a swatch's tag, its colorBtns position and its palette index are the same
     * number.
     */
    String colors[] =  new String[]{"000000", "ffffff", "BEBEBE", "B30D34", "FE0200", "FF2A7F", "FE59A4", "FFA1BE", "FFC7D0",
            "F3BAED", "E2D2FE", "8C72FE", "773FEE", "BD10E0", "CBE9FE", "7EE5FF", "4EB5FE", "1464A3", "00D0D1", "00FCFB",
            "02FF02", "B3FF00", "D6E77A", "ABE67C", "8FDC36", "00C776", "FDFF00", "FFEB00", "FFBF00", "FF9300", "F28665",
            "FFB273", "FFDD99", "FFF9CC", "CBA376", "995F4D"

    };
    /**
     * 0 is text entry, 1 is the modal grid and 2 is the customize panel. The keyboard height
     * listener reads this value.
     */
    private int curTab = 0;

    /**
     * g_element is both input and output. startEditText sets it before launch, and onClickOK sets
     * it to the edited element with g_isNew on save.
     */
    public static TextElement g_element;
    public static boolean g_isNew;
    /**
     * A null element makes onCreate create a fresh TextElement and report it as new.
     */
    public static void startEditText(Activity activity, TextElement element, View blurredView, int blurredHeight) {
        g_element = element;
        g_blurredView = blurredView;
        g_blurredHeight = blurredHeight;
        Intent i = new Intent(activity, TextEditActivity.class);
        activity.startActivityForResult(i, TEXT_EDIT_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onDestroy() {
        hideKeyboard();
        super.onDestroy();
    }


    /**
     * Every exit, whether cancel or save, goes through here, so the slide-down animation always
     * plays.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_down_out);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate so the slide-up entry animation applies to this activity's
        // opening.
        overridePendingTransition(R.anim.push_up_in, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_edit);

        blurredView = g_blurredView;
        g_blurredView = null;

        blurHeight = g_blurredHeight;

        textElement = g_element;
        g_element = null;

        if (textElement == null) {
            isNew = true;
            textElement = new TextElement();
        }

        tab1 = findViewById(R.id.tab1);
        tab2 = findViewById(R.id.tab2);
        tab3 = findViewById(R.id.tab3);
        arrow =findViewById(R.id.arrow);

        editText = findViewById(R.id.edit_text);

        recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new MyAdapter();
        adapter.updateModals(TextModalManager.sharedManager().modals);
        recyclerView.setAdapter(adapter);

        customizeContainer = findViewById(R.id.container_customize);
        // The automatic black or white stroke contrasts with the element's own colour, -1 if it is
        // not a palette colour.
        selectedColorIndex = java.util.Arrays.asList(colors).indexOf(textElement.textColor);
        LinearLayout colorCon1 = findViewById(R.id.color_container1);
        // One row holds half the palette, and each swatch is square.
        int colorWidth = DisplayUtil.screenSize(this).widthPixels / (colors.length / 2);
        View.OnClickListener colorListner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the palette index set when the swatch was created.
                int index = Integer.parseInt(view.getTag().toString());
                // Choosing a colour by hand detaches the element from any preset modal before the
                // colour is applied.
                textElement.applyModal(null);
                updateSelectedColor(index);
            }
        };
        for (int i=0; i< colors.length / 2; i++) {
            View colorView = new View(this);
            colorView.setTag(new Integer(i));
            // The "#ff" prefix makes the colour fully opaque in parseColor's AARRGGBB form.
            colorView.setBackgroundColor(Color.parseColor("#ff" + colors[i]));
            LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(0, colorWidth);
            parmas.weight = 1;
            colorCon1.addView(colorView, parmas);
            colorView.setOnClickListener(colorListner);
            colorBtns.add(colorView);
        }

        LinearLayout colorCon2 = findViewById(R.id.color_container2);
        // Continues at index 18, so the tags stay equal to the palette indices.
        for (int i=colors.length / 2; i<colors.length; i++) {
            View colorView = new View(this);
            colorView.setTag(new Integer(i));
            colorView.setBackgroundColor(Color.parseColor("#ff" + colors[i]));
            LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(0, colorWidth);
            parmas.weight = 1;
            colorCon2.addView(colorView, parmas);
            colorView.setOnClickListener(colorListner);
            colorBtns.add(colorView);
        }
        // The row containers get the same height as a swatch.
        ViewGroup.LayoutParams pa = colorCon1.getLayoutParams();
        pa.height = colorWidth;
        colorCon1.setLayoutParams(pa);

        ViewGroup.LayoutParams pb = colorCon2.getLayoutParams();
        pb.height = colorWidth;
        colorCon2.setLayoutParams(pb);

        shadowSwitch = findViewById(R.id.btn_switch_shadow);
        strokeSwitch = findViewById(R.id.btn_switch_stroke);

        // The switches are set from the element before their listeners are attached, so these
        // calls change no style.
        shadowSwitch.setChecked(textElement.shadowRadius > 0);
        strokeSwitch.setChecked(textElement.strokeWidth > 0);
        shadowSwitch.setOnCheckedChangeListener(shadowCheckListener);
        strokeSwitch.setOnCheckedChangeListener(strokeCheckListener);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.btn_font1) {
                    updateSelectedFont(0);
                } else {
                    updateSelectedFont(1);
                }
                textElement.applyModal(null);
                updateTextStyle();
            }
        };
        font1Button = findViewById(R.id.btn_font1);
        font2Button = findViewById(R.id.btn_font2);
        font1Button.setOnClickListener(onClickListener);
        font2Button.setOnClickListener(onClickListener);

        // A null or empty font name selects the default font. Any other name maps to the second
        // button, which rewrites fontName to that button's fixed font.
        if (textElement.fontName == null || textElement.fontName.length() == 0)
            updateSelectedFont(0);
        else
            updateSelectedFont(1);

        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores focus and reopens the keyboard. The HeightProvider callback then
                // resizes the panel once the keyboard's height is reported.
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                TextEditActivity.this.setSelectedTab(0);
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextEditActivity.this.setSelectedTab(1);
                hideKeyboard();
                // Shows the modal grid in the keyboard's place, sized to the last keyboard height.
                recyclerView.setVisibility(View.VISIBLE);
                customizeContainer.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) actionPannel.getLayoutParams();
                pa.height = keybaordHeight;
                actionPannel.setLayoutParams(pa);
            }
        });
        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextEditActivity.this.setSelectedTab(2);
                hideKeyboard();
                recyclerView.setVisibility(View.INVISIBLE);
                customizeContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) actionPannel.getLayoutParams();
                pa.height = keybaordHeight;
                actionPannel.setLayoutParams(pa);
            }
        });

        // Default panel height until HeightProvider reports a real keyboard. The tab listeners
        // read it at click time, so it is set before any click can happen.
        keybaordHeight = DisplayUtil.dip2px(this, 250);
        BlurringView blurringView = findViewById(R.id.blurring_view);

        // The blurred backdrop is drawn only when the caller passed a view to blur.
        if (blurredView != null) {
            blurringView.setBlurredView(blurredView, blurHeight);
            blurringView.invalidate();
        }
        actionPannel = findViewById(R.id.action_pannel);
        HeightProvider heightProvider = new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                // Heights above 100 dp count as an open keyboard: the height is stored, the panel
                // matches it and tab 0 is selected. Smaller heights mean the keyboard closed, and
                // the panel shrinks only on tab 0. For example, after an 800 px keyboard,
                // switching to tab 2 hides it, but the panel stays at 800 px.
                if (height > DisplayUtil.dip2px(TextEditActivity.this, 100)) {
                    keybaordHeight = height;
                    RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) actionPannel.getLayoutParams();
                    pa.height = height;
                    actionPannel.setLayoutParams(pa);

                    TextEditActivity.this.setSelectedTab(0);

                } else {
                    if (curTab == 0) {
                        RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) actionPannel.getLayoutParams();
                        pa.height = height;
                        actionPannel.setLayoutParams(pa);
                    }
                }
            }
        });

        if (textElement.strText != null)
            editText.setText(textElement.strText);

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        // An element that already uses a modal has the modal's index looked up and re-applied,
        // which also syncs the font, the switches and the grid highlight. An index of -1, meaning
        // the modal is not in the list, only refreshes the grid.
        if (textElement.getModal() != null) {
            selectedModalIndex = TextModalManager.sharedManager().modals.indexOf(textElement.getModal());
            updateSelectedModal(selectedModalIndex);
        } else {
            selectedModalIndex = 0;
        }

        // SHOW_FORCED opens the keyboard right away so typing can start on entry.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText,InputMethodManager.SHOW_FORCED);

        setSelectedTab(0);
        // Syncs the preview with the element's style even when no control has been touched.
        updateTextStyle();
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCancel();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOK();
            }
        });
    }

    /**
     * Outlines the chosen swatch with a 2 dp red stroke and resets the others to plain fills. An
     * index of -1 clears every outline and leaves textColor unchanged.
     */
    private void updateSelectedColor(int index) {
        selectedColorIndex = index;

        for (int i=0; i<colorBtns.size(); i++) {
            View btn = colorBtns.get(i);
            if (i == selectedColorIndex) {

                int strokeWidth = DisplayUtil.dip2px(this, 2);
                int strokeColor = Color.parseColor("#E13E3E");
                // Six hex digits after "#" parse as an opaque colour.
                int fillColor = Color.parseColor("#"+colors[i]);

                GradientDrawable gd = new GradientDrawable();
                gd.setColor(fillColor);
                gd.setStroke(strokeWidth, strokeColor);

                btn.setBackground(gd);
            } else {
                btn.setBackgroundColor(Color.parseColor("#ff" + colors[i]));
            }
        }
        // Guards against the -1 passed from updateSelectedModal.
        if (index >= 0 && index < colors.length) {
            textElement.textColor = colors[index];
        }
        updateTextStyle();
    }

    /**
     * Index 0 clears fontName, giving the default typeface, and any other index sets the fixed
     * font name. The preview is not refreshed here: each caller calls updateTextStyle afterwards.
     */
    private void updateSelectedFont(int index) {
        selectedFontIndex = index;
        if (selectedFontIndex == 0) {
            font1Button.setBackgroundResource(R.drawable.bg_btn_font_selected);
            font2Button.setBackgroundResource(R.drawable.bg_btn_font);
            textElement.fontName = null;
        } else {
            font1Button.setBackgroundResource(R.drawable.bg_btn_font);
            font2Button.setBackgroundResource(R.drawable.bg_btn_font_selected);
            textElement.fontName = "ZhenyanGB";
        }
    }

    /**
     * Copies a preset's font, shadow and stroke settings onto the controls and then applies it to
     * the element. An out-of-range index, including -1, only redraws the grid so that no cell
     * stays highlighted.
     */
    private void updateSelectedModal(int modalIndex) {
        selectedModalIndex = modalIndex;

        if (modalIndex < 0 || modalIndex >= TextModalManager.sharedManager().modals.size()) {
            adapter.notifyDataSetChanged();
            return;
        }
        TextModalInfo modalInfo = TextModalManager.sharedManager().modals.get(modalIndex);
        // Clearing the colour selection also stops updateTextStyle from replacing the stroke
        // colour by luminance, so the modal's stroke colour is kept.
        TextEditActivity.this.updateSelectedColor(-1);
        if (modalInfo.fontName.length() > 0) {
            TextEditActivity.this.updateSelectedFont(1);
        }
        else {
            TextEditActivity.this.updateSelectedFont(0);
        }
        if (modalInfo.shadowRadius > 0) {
            shadowSwitch.setChecked(true);
        } else {
            shadowSwitch.setChecked(false);
        }
        if (modalInfo.strokeWidth > 0) {
            strokeSwitch.setChecked(true);
        } else {
            strokeSwitch.setChecked(false);
        }
        // Applied after the switches change. Their listeners fire on a state change and call
        // applyModal(null), and this later call re-attaches the modal.
        textElement.applyModal(modalInfo);
        updateTextStyle();
        adapter.notifyDataSetChanged();
    }

    private void applyModal(TextModalInfo modalInfo) {
    }

    private void onClickCancel() {
        finish();
    }

    /**
     * The typed text is stored on the element, and the element is published through the statics
     * for the caller to read after RESULT_OK. Cancel finishes without setting a result.
     */
    private void onClickOK() {
        textElement.strText = editText.getText().toString();
        g_element = textElement;
        g_isNew = isNew;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The selected tab's label turns red and the others grey. This method does not switch panel
     * visibility.
     */
    public void setSelectedTab(int index) {
        curTab = index;
        tab1.setTextColor(index==0 ? 0xffe13e3e : 0xff333333);
        tab2.setTextColor(index==1 ? 0xffe13e3e : 0xff333333);
        tab3.setTextColor(index==2 ? 0xffe13e3e : 0xff333333);

        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        // Places the arrow 20 dp left of the centre of the tab's third of the screen. For example,
        // with a 1080 px width and index 2, the margin is 180 + 2 × 360 = 900 px minus 20 dp.
        rlParams.leftMargin = DisplayUtil.screenSize(this).widthPixels / 6 + curTab * (DisplayUtil.screenSize(this).widthPixels/3) - DisplayUtil.dip2px(this, 20);
        arrow.setLayoutParams(rlParams);
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);//强制隐藏键盘
    }


    /**
     * Turning the shadow on restores the current modal's shadow if it has one, otherwise it uses
     * radius 4 with colour 333333. Turning it off sets the radius to 0. The modal's values are
     * read before the applyModal(null) call below.
     */
    Switch.OnCheckedChangeListener shadowCheckListener = new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                if (textElement.getModal() != null && textElement.getModal().shadowRadius > 0) {
                    textElement.shadowRadius = textElement.getModal().shadowRadius;
                    textElement.shadowOffset = textElement.getModal().shadowOffset;
                    textElement.shadowColor = textElement.getModal().shadowColor;
                } else {
                    textElement.shadowRadius = 4;
                    textElement.shadowColor = "333333";
                }
            } else {
                textElement.shadowRadius = 0;
            }
            textElement.applyModal(null);
            updateTextStyle();
        }
    };
    /**
     * Works like the shadow switch: on restores the modal's stroke or uses width 4 in white, and
     * off sets the width to 0 and the colour back to white.
     */
    Switch.OnCheckedChangeListener strokeCheckListener = new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                if (textElement.getModal() != null && textElement.getModal().strokeWidth > 0) {
                    textElement.strokeWidth = textElement.getModal().strokeWidth;
                    textElement.strokeColor = textElement.getModal().strokeColor;
                } else {
                    textElement.strokeWidth = 4;
                    textElement.strokeColor = "ffffff";
                }
            } else {
                textElement.strokeWidth = 0;
                textElement.strokeColor = "ffffff";
            }
            textElement.applyModal(null);
            updateTextStyle();
        }
    };

    /**
     * Pushes the element's stroke, shadow, colour and typeface to the preview. Missing stroke
     * colour, shadow offset, shadow colour and text colour are filled with defaults and written
     * back into the element.
     */
    private void updateTextStyle() {
        String strokeColor = textElement.strokeColor;
        if (strokeColor == null || strokeColor.length() == 0) {
            strokeColor = "ffffff";
        }
        // When a palette color is chosen and the stroke is on, the stroke contrasts with the
        // fill's luminance (0.3R + 0.59G + 0.11B): black above 128, else white.
        if (selectedColorIndex >= 0 && textElement.strokeWidth > 0) {
            int fillColor = Color.parseColor("#ff"+colors[selectedColorIndex]);
            int R = (fillColor & 0xff0000) >> 16;
            int G = (fillColor & 0x00ff00) >> 8;
            int B =  (fillColor & 0x0000ff)  ;
            int gray = (int)((float)R * 0.3 + (float)G * 0.59 + (float)B * 0.11);
            // For example, swatch ffffff gives gray 255 and a black stroke. Swatch FE0200 gives
            // about 76 + 1 + 0 = 77 and a white stroke.
            if (gray > 128) {
                strokeColor = "000000";
            } else {
                strokeColor = "ffffff";
            }
        }
        textElement.strokeColor = strokeColor;
        editText.updateStroke(Color.parseColor("#ff" + strokeColor), textElement.strokeWidth, Color.parseColor("#ff"+ textElement.stroke2Color), textElement.stroke2Width);

        if (textElement.shadowOffset == null)
            textElement.shadowOffset = new MSizef(0,0);

        if (textElement.shadowColor == null || textElement.shadowColor.length() == 0)
            textElement.shadowColor = "ffffff";

        editText.updateShadow(textElement.shadowRadius, textElement.shadowOffset.width, textElement.shadowOffset.height,
                Color.parseColor("#ff"+textElement.shadowColor), textElement. shadowType, textElement.shadowAlpha);

        if (textElement.textColor == null)
            textElement.textColor = "ffffff";

        editText.setTextColor(Color.parseColor("#ff" + textElement.textColor));

        // A null fontName is passed as-is for the default typeface.
        editText.updateTypeface(FontManager.sharedManager().typeFaceWithName(textElement.fontName));
    }

    /**
     * Grid of modal thumbnails. It keeps its own copy of the list, and positions are passed to
     * updateSelectedModal, which indexes the shared TextModalManager list.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        ArrayList<TextModalInfo> modalInfos;

        public MyAdapter() {
            modalInfos = new ArrayList<TextModalInfo>();
        }

        /**
         * Copies the entries, so later changes to the passed list do not alter the grid until this
         * is called again.
         */
        public void updateModals(ArrayList<TextModalInfo> newModalInfos) {
            modalInfos.clear();
            modalInfos.addAll(newModalInfos);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View inflate = getLayoutInflater().inflate(R.layout.modalgrid, null);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, final int position) {
            TextModalInfo modalInfo = modalInfos.get(position);
            // The image view's tag caches the thumbnail name, so a recycled cell reloads only when
            // the name differs, compared without regard to case.
            String tag = (String) holder.imageview.getTag();
            if (tag == null || modalInfo.thumbName == null || !tag.equalsIgnoreCase(modalInfo.thumbName)) {
                holder.imageview.setTag(modalInfo.thumbName);
                if (modalInfo.thumbName != null) {
                    holder.imageview.setImageURI("asset:///modals/" + modalInfo.thumbName);
                    holder.imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }

            // The highlight follows selectedModalIndex. updateSelectedModal calls
            // notifyDataSetChanged so every cell rebinds and the old highlight clears.
            if (position == selectedModalIndex) {
                holder.imageContainer.setBackgroundResource(R.drawable.bg_btn_font_selected);
            } else {
                holder.imageContainer.setBackgroundResource(R.drawable.bg_btn_font);
            }

            // The listener is set again on each bind, capturing the position bound this time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextEditActivity.this.updateSelectedModal(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return modalInfos.size();
        }

        /**
         * Caches the background container, which shows the selection, and the Fresco image view
         * for the thumbnail.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View imageContainer;
            SimpleDraweeView imageview;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                imageContainer = itemView.findViewById(R.id.image_container);
                imageview = (SimpleDraweeView) itemView.findViewById(R.id.image);
            }
        }
    }
}
