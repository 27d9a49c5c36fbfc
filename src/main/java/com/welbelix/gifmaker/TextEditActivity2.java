/*
 * Edits a single text element: the caller passes in the element and a view to blur behind the
 * editor through static fields, and a saved result comes back the same way. onCreate takes over
 * those statics and builds the colour swatches and the font, modal and animation grids. It also
 * wires five tabs, each of which replaces the soft keyboard with one panel. Every choice writes
 * into the shared TextElement and then calls updateTextStyle, which pushes colour, stroke, shadow,
 * font and animation to the StrokeEditText and to the animated preview. Saving sets g_element,
 * g_isNew and RESULT_OK. Without a save, finish rolls back the text and animation style captured
 * at launch.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.canvas.AnimateElementView;
import com.welbelix.canvas.TextElement;
import com.welbelix.canvas.TextModalInfo;
import com.welbelix.canvas.TextModalManager;
import com.welbelix.canvas.animate.AnimateManager;
import com.welbelix.lib.BlurringView;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.DownloadTask;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.FontManager;
import com.welbelix.lib.HeightProvider;
import com.welbelix.lib.MSizef;
import com.welbelix.lib.StrokeEditText;

import java.util.ArrayList;

public class TextEditActivity2 extends AppCompatActivity {
    /**
     * Request code handed to startActivityForResult, so the launching activity can match the
     * result to this editor.
     */
    public static int TEXT_EDIT_ACTIVITY_REQUEST_CODE = 10001;
    /**
     * Hand-off slot used in both directions. startEditText puts the element to edit here, or null
     * for a new one. onCreate takes it and clears it. onClickOK puts the saved element back here,
     * with g_isNew telling whether it was created in this editor.
     */
    public static TextElement g_element;
    public static boolean g_isNew;
    /**
     * Set by startEditText together with g_blurredHeight. onCreate moves the view into blurredView
     * and clears this static, while g_blurredHeight keeps its last value.
     */
    private static View g_blurredView;
    private static int g_blurredHeight;
    private boolean isNew = false;

    /**
     * Snapshot of the element's animation style and text, taken in startEditText before any edit.
     * finish writes it back when the edit was not saved. It is 0 and null for a new element.
     */
    private static int selectedAnimateBefore;
    private static String textBefore;

    private Button tab1, tab2, tab3, tab4, tab5;
    private View arrow;
    private StrokeEditText editText;
    AnimateElementView animateElementView;
    RecyclerView animatioinRecyclerView;
    AnimationAdapter animationAdapter;
    RecyclerView fontRecyclerView, modalRecyclerView;
    FontAdapter fontAdapter;
    MyAdapter modalAdapter;
    /**
     * Index into FontManager's fontList. Through updateSelectedFont, index 0 is stored on the
     * element as a null fontName.
     */
    private int selectedFontIndex = 0;
    /**
     * Index into colors, or -1 when no swatch is chosen: a modal was applied or the element's
     * colour is not in the palette. updateTextStyle derives the stroke colour only when this is 0
     * or more.
     */
    private int selectedColorIndex = 0;
    /**
     * Position in TextModalManager's modal list that MyAdapter highlights. It is -1 when the
     * element's modal is not found in that list.
     */
    private int selectedModalIndex = 0;
    private TextElement textElement;

    private View blurredView;
    private int blurHeight;
    /**
     * Height given to the action panel when a non-typing tab replaces the keyboard. It is 250 dp
     * until HeightProvider reports a real keyboard height.
     */
    private int keybaordHeight;
    private Switch shadowSwitch;
    private Switch strokeSwitch;

    /**
     * Placeholder that setSelectedTab puts into an empty edit box when leaving the typing tab, so
     * the preview is not blank. It is removed again, ignoring case, on the way back to that tab.
     */
    String hintWord = "TAP TO EDIT";

    /**
     * Swatch views in the same order as colors, so a list index, a view tag and a palette index
     * all name the same colour.
     */
    private ArrayList<View> colorBtns = new ArrayList<>();
    /**
     * Palette of 6-digit RGB hex strings without '#'. Callers prepend "#ff" to get an opaque ARGB
     * string for Color.parseColor. The bare strings are what textElement.textColor stores, which
     * lets indexOf map an element's colour back to its swatch.
     */
    String[] colors = { "000000", "ffffff","BEBEBE",
            "B30D34","FE0200", "FF2A7F", "FE59A4", "FFA1BE", "FFC7D0", "F3BAED", "E2D2FE", "8C72FE","773FEE", "BD10E0",
            "CBE9FE", "7EE5FF", "4EB5FE", "1464A3",
            "00D0D1",  "00FCFB",  "02FF02", "B3FF00",
            "D6E77A",  "ABE67C",  "8FDC36",   "00C776",
            "FDFF00",  "FFEB00",  "FFBF00",  "FF9300",
            "F28665", "FFB273", "FFDD99", "FFF9CC", "CBA376", "995F4D"
    };


    /**
     * Launches the editor; a null element means a new one will be created. The element, the blur
     * source and its height travel through static fields rather than the Intent, so they are set
     * here before startActivityForResult creates the activity.
     */
    public static void startEditText(Activity activity, TextElement g_element, View g_blurredView, int g_blurredHeight) {
        TextEditActivity2.g_element = g_element;
        TextEditActivity2.g_blurredView = g_blurredView;
        TextEditActivity2.g_blurredHeight = g_blurredHeight;

        if (g_element != null) {
            selectedAnimateBefore = g_element.animationStyle;
            textBefore = g_element.strText;
        } else {
            selectedAnimateBefore = 0;
            textBefore = null;
        }
        Intent intent = new Intent(activity, TextEditActivity2.class);
        activity.startActivityForResult(intent, TEXT_EDIT_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onDestroy() {
        // Closes the soft keyboard, which onCreate may have forced open, before the activity goes
        // away.
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Runs on cancel, back and save alike. It puts back the text and animation style captured
        // in startEditText when the element was not saved.
        if (!elementSaved) {
            if (textElement != null) {
                textElement.animationStyle = selectedAnimateBefore;
                textElement.strText = textBefore;
            }
        }
        super.finish();
        // Exit transition paired with the push_up_in entry set in onCreate. It is called right
        // after super.finish, which is when the platform expects it.
        overridePendingTransition(0, R.anim.push_down_out);
    }

    /**
     * Set only by onClickOK, just before finish. It stops finish from rolling back the text and
     * animation style of a saved element.
     */
    boolean elementSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Entry transition for this screen, set before super.onCreate and paired with the exit set
        // in finish.
        overridePendingTransition(R.anim.push_up_in, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_edit2);

        // Takes over the hand-off from startEditText. Because g_element and g_blurredView are then
        // cleared, a later launch that skips startEditText starts with a new element and no blur
        // source.
        blurredView = g_blurredView;
        g_blurredView = null;
        blurHeight = g_blurredHeight;

        textElement = g_element;

        g_element = null;

        // No element was passed, so the editor works on a fresh TextElement and marks it new for
        // onClickOK to report through g_isNew.
        if (textElement == null) {
            isNew = true;
            textElement = new TextElement();
        }

        tab1 = (Button) findViewById(R.id.tab1);
        tab2 = (Button) findViewById(R.id.tab2);
        tab3 = (Button) findViewById(R.id.tab3);
        tab4 = (Button) findViewById(R.id.tab4);
        tab5 = (Button) findViewById(R.id.tab5);
        arrow = findViewById(R.id.arrow);

        editText = (StrokeEditText) findViewById(R.id.edit_text);
        editText.setEffectScale(0.7f);
        animateElementView = (AnimateElementView) findViewById(R.id.animate_view);
        animateElementView.setLineHeight(DisplayUtil.dip2px(this, 20));

        fontRecyclerView = findViewById(R.id.font_recyclerView);
        // The font grid has two columns; the modal and animation grids below have three.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        fontRecyclerView.setLayoutManager(layoutManager);
        fontAdapter = new FontAdapter();
        fontRecyclerView.setAdapter(fontAdapter);

        modalRecyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager2 = new GridLayoutManager(this, 3);
        modalRecyclerView.setLayoutManager(layoutManager2);

        // updateModals copies the manager's modals into the adapter's own list. Entries added to
        // or removed from the manager's list later only show after another updateModals call.
        modalAdapter = new MyAdapter();
        modalAdapter.updateModals(TextModalManager.sharedManager().modals);
        modalRecyclerView.setAdapter(modalAdapter);

        animatioinRecyclerView = findViewById(R.id.animation_recyclerView);
        GridLayoutManager layoutManager3 = new GridLayoutManager(this, 3);
        animatioinRecyclerView.setLayoutManager(layoutManager3);
        animationAdapter = new AnimationAdapter();
        animatioinRecyclerView.setAdapter(animationAdapter);

        customizeContainer = findViewById(R.id.container_customize);

        // The automatic black or white stroke contrasts with the element's own colour, -1 if it is
        // not a palette colour.
        selectedColorIndex = java.util.Arrays.asList(colors).indexOf(textElement.textColor);

        LinearLayout colorContainer1 = (LinearLayout)findViewById(R.id.color_container1);
        LinearLayout colorContainer2 = (LinearLayout)findViewById(R.id.color_container2);

        // The 36 colors make two rows of 18 square swatches, whose size also sets the rows' height.
        int swatchSize = DisplayUtil.screenSize(this).widthPixels / (colors.length/2);

        // One listener serves all 36 swatches, and the tag holds the swatch's index into colors.
        // Choosing a colour detaches any modal from the element before the colour is applied.
        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is an Integer set when the swatch was built, so toString and parseInt
                // give the palette index back.
                int tag = Integer.parseInt(view.getTag().toString());
                textElement.applyModal(null);

                updateSelectedColor(tag);
            }
        };

        // The first row takes colors 0 to 17. Zero width with weight 1 spreads the 18 swatches
        // evenly across the row.
        for (int i = 0; i < colors.length/2; i++) {
            View colorView = new View(this);
            colorView.setTag(new Integer(i));
            colorView.setBackgroundColor(Color.parseColor("#ff" + colors[i]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, swatchSize);
            params.weight = 1;
            colorContainer1.addView(colorView, params);
            colorView.setOnClickListener(btnListener);
            colorBtns.add(colorView);
        }

        // The second row continues from index 18 to 35, so colorBtns keeps palette order.
        for (int i = colors.length/2; i < colors.length; i++) {
            View colorView = new View(this);
            colorView.setTag(new Integer(i));
            colorView.setBackgroundColor(Color.parseColor("#ff" + colors[i]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, swatchSize);
            params.weight = 1;
            colorContainer2.addView(colorView, params);
            colorView.setOnClickListener(btnListener);
            colorBtns.add(colorView);
        }

        // Each row is made exactly one swatch tall, for example 1080 / 18 = 60 pixels on a screen
        // 1080 pixels wide.
        ViewGroup.LayoutParams layoutParams = colorContainer1.getLayoutParams();
        layoutParams.height = swatchSize;
        colorContainer1.setLayoutParams(layoutParams);

        layoutParams = colorContainer2.getLayoutParams();
        layoutParams.height = swatchSize;
        colorContainer2.setLayoutParams(layoutParams);

        shadowSwitch = findViewById(R.id.btn_switch_shadow);
        strokeSwitch = findViewById(R.id.btn_switch_stroke);
        // The switches take the element's state before their listeners are attached. These first
        // setChecked calls therefore do not run the listeners or overwrite the element's shadow
        // and stroke values.
        shadowSwitch.setChecked(textElement.shadowRadius > 0);
        strokeSwitch.setChecked(textElement.strokeWidth > 0);

        shadowSwitch.setOnCheckedChangeListener(shadowCheckListener);
        strokeSwitch.setOnCheckedChangeListener(strokeCheckListener);

        // Highlights the element's font in the grid and stores it back through the index, so index
        // 0 becomes a null fontName.
        updateSelectedFont(FontManager.sharedManager().fontIndexWithName(textElement.fontName));

        // Tapping the animated preview swaps it for the edit box, focuses it and opens the
        // keyboard, the same as the first tab.
        animateElementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateElementView.setVisibility(View.INVISIBLE);
                editText.setVisibility(View.VISIBLE);

                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager inputMethod =(InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethod.showSoftInput(editText, 0);

                setSelectedTab(0);
            }
        });

        // The typing tab only asks for the keyboard. The action panel is resized to the keyboard
        // by the HeightProvider listener once the keyboard's height is reported.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager inputMethod =(InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethod.showSoftInput(editText, 0);

                setSelectedTab(0);
            }
        });

        // Tabs 1 to 4 follow one pattern. Each marks itself, hides the keyboard, shows only its
        // own panel and gives the action panel the last known keyboard height, so the panel fills
        // the space the keyboard used.
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("textedit", "clickStart");
                setSelectedTab(1);
                hideKeyboard();

                fontRecyclerView.setVisibility(View.VISIBLE);
                modalRecyclerView.setVisibility(View.INVISIBLE);
                customizeContainer.setVisibility(View.INVISIBLE);
                animatioinRecyclerView.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams)actionPannel.getLayoutParams();
                layoutParams.height = keybaordHeight;
                actionPannel.setLayoutParams(layoutParams);
            }
        });
        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedTab(2);
                hideKeyboard();

                fontRecyclerView.setVisibility(View.INVISIBLE);
                modalRecyclerView.setVisibility(View.VISIBLE);
                animatioinRecyclerView.setVisibility(View.INVISIBLE);
                customizeContainer.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)actionPannel.getLayoutParams();
                layoutParams.height = keybaordHeight;
                actionPannel.setLayoutParams(layoutParams);
            }
        });
        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedTab(3);
                hideKeyboard();

                fontRecyclerView.setVisibility(View.INVISIBLE);
                modalRecyclerView.setVisibility(View.INVISIBLE);
                customizeContainer.setVisibility(View.INVISIBLE);
                animatioinRecyclerView.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)actionPannel.getLayoutParams();
                layoutParams.height = keybaordHeight;
                actionPannel.setLayoutParams(layoutParams);
            }
        });
        tab5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedTab(4);
                hideKeyboard();

                fontRecyclerView.setVisibility(View.INVISIBLE);
                modalRecyclerView.setVisibility(View.INVISIBLE);
                animatioinRecyclerView.setVisibility(View.INVISIBLE);
                customizeContainer.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams)actionPannel.getLayoutParams();
                layoutParams.height = keybaordHeight;
                actionPannel.setLayoutParams(layoutParams);
            }
        });

        // Fallback panel height until a keyboard height is measured. The tab listeners above read
        // it only when clicked, so setting it after them is enough.
        keybaordHeight = DisplayUtil.dip2px(this, 250f);

        // The blur layer gets a source view only when one was handed over; otherwise it stays as
        // the layout built it.
        BlurringView blurringView = (BlurringView) findViewById(R.id.blurring_view);
        if (blurredView!= null) {
            blurringView.setBlurredView(blurredView, blurHeight);
            blurringView.invalidate();
        }

        actionPannel = findViewById(R.id.action_pannel);
        // Heights at or below 100 dp count as the keyboard closing. The panel follows such a
        // height only on the typing tab, because other tabs keep their panel at keybaordHeight. A
        // larger height is a keyboard opening: it is remembered for those tabs and forces the
        // typing tab. Example, with 100 dp equal to 300 px: a report of 0 while tab 2 is open
        // leaves the panel alone, while a report of 840 sets keybaordHeight to 840, sizes the
        // panel and selects tab 0.
        HeightProvider heightProvider = new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                Log.e("textedit", "onHeightChanged " + height);
                Log.e("textedit", "onHeightChanged curTab " + curTab);
                if (height <= DisplayUtil.dip2px(TextEditActivity2.this, 100f)) {
                    if (curTab == 0) {
                        RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams)actionPannel.getLayoutParams();
                        layoutParams.height = height;
                        actionPannel.setLayoutParams(layoutParams);
                    }
                } else {
                    keybaordHeight = height;
                    RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams)actionPannel.getLayoutParams();
                    layoutParams.height = height;
                    actionPannel.setLayoutParams(layoutParams);
                    setSelectedTab(0);
                }
            }
        });

        // A new element has null text, so the box stays empty.
        if (textElement.strText != null) {
            editText.setText(textElement.strText);
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        // Re-applies the element's modal so that the grid, the switches and the preview match it.
        // indexOf compares with equals. A modal missing from the manager's list gives -1, which
        // updateSelectedModal treats as nothing to apply.
        if (textElement.getModal() != null) {
            selectedModalIndex = TextModalManager.sharedManager().modals.indexOf(textElement.getModal());
            updateSelectedModal(selectedModalIndex);
        } else {
            selectedModalIndex = 0;
        }

        // SHOW_FORCED opens the keyboard at once for the focused edit box; onDestroy closes it.
        InputMethodManager inputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethod.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

        // Opens on the typing tab, then draws the preview from the element's stored style.
        setSelectedTab(0);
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

    View actionPannel;
    View customizeContainer;

    /**
     * Highlights swatch index and stores its colour as the element's text colour. The loop
     * repaints every swatch, so an earlier highlight is always cleared. The chosen swatch gets a
     * GradientDrawable with a 2 dp red border. With index -1 no swatch is highlighted and
     * textColor is left as it was.
     */
    private void updateSelectedColor(int index) {
        int borderColor = Color.parseColor("#E13E3E");
        int borderWidth = DisplayUtil.dip2px(this, 2);

        selectedColorIndex = index;

        for (int i = 0; i < colorBtns.size(); i++) {
            View colorView = colorBtns.get(i);

            if (i == selectedColorIndex) {
                GradientDrawable drawable = new GradientDrawable();
                int color = Color.parseColor("#" + colors[i]);
                drawable.setColor(color);
                drawable.setStroke(borderWidth, borderColor);
                colorView.setBackground(drawable);
            } else {
                colorView.setBackgroundColor(Color.parseColor("#ff" + colors[i]));
            }
        }

        // Guards the -1 passed by updateSelectedModal, which only wants the highlight cleared.
        if (index >= 0 && index <colors.length) {
            textElement.textColor = colors[index];
        }
        updateTextStyle();
    }

    private int curTab = 0;

    /**
     * Index 0 is the typing tab. Indexes 1 to 4 show the font, modal, animation and customize
     * panels in that order.
     */
    public void setSelectedTab(int index) {
        if (index == 0) {
            if (editText.getText().toString().equalsIgnoreCase(hintWord)) {
                editText.setText("");
            }

            animateElementView.setVisibility(View.INVISIBLE);
        } else {
            // Leaving the typing tab puts the hint word into an empty box, so the preview has
            // something to style.
            if (editText.getText().length() == 0) {
                editText.setText(hintWord);
            }

            // The edit box stays visible only for a static style; an animated style is previewed
            // by animateElementView instead.
            editText.clearFocus();
            if (textElement.animationStyle == 0) {
                editText.setVisibility(View.VISIBLE);
                animateElementView.setVisibility(View.INVISIBLE);
            } else {
                editText.setVisibility(View.INVISIBLE);
                animateElementView.setVisibility(View.VISIBLE);
            }
        }
        curTab = index;
        // The current tab's label turns red and every other label dark grey.
        tab1.setTextColor(index == 0 ? 0xffE13E3E : 0xff333333);
        tab2.setTextColor(index == 1 ? 0xffE13E3E : 0xff333333);
        tab3.setTextColor(index == 2 ? 0xffE13E3E : 0xff333333);
        tab4.setTextColor(index == 3 ? 0xffE13E3E : 0xff333333);
        tab5.setTextColor(index == 4 ? 0xffE13E3E : 0xff333333);

        // The arrow has four slots, each a quarter of the screen wide. Tabs 1 and 2 share slot 1,
        // so indexes above 1 move back one slot. The margin is slot * width/4 + width/8 - 20 dp.
        // Example: width 1080 with 20 dp equal to 60 px, index 3 gives 270 * 2 + 135 - 60 = 615.
        RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams)arrow.getLayoutParams();
        if (index > 1) {
            layoutParams.leftMargin = DisplayUtil.screenSize(this).widthPixels / 4 * (index-1)
                    + DisplayUtil.screenSize(this).widthPixels / 8 - DisplayUtil.dip2px(this, 20f);
        } else {
            layoutParams.leftMargin = DisplayUtil.screenSize(this).widthPixels / 4 * index
                    + DisplayUtil.screenSize(this).widthPixels / 8 - DisplayUtil.dip2px(this, 20f);
        }

        arrow.setLayoutParams(layoutParams);
    }

    /**
     * Index 0 stands for the default face and is stored as null; any other index names an entry of
     * fontList. Both grids are refreshed, because the modal samples render in the element's
     * current font.
     */
    private void updateSelectedFont(int fontIndex) {
        selectedFontIndex = fontIndex;
        if (selectedFontIndex == 0) {
            textElement.fontName = null;
        } else {
            textElement.fontName = FontManager.sharedManager().fontList()[selectedFontIndex];
        }

        fontAdapter.notifyDataSetChanged();
        modalAdapter.notifyDataSetChanged();
    }

    /**
     * The animation grid highlights by textElement.animationStyle, so it is refreshed after the
     * value changes.
     */
    private void updateSelectedAnimate(int animateIndex) {
        textElement.animationStyle = animateIndex;
        updateTextStyle();

        animationAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the modal at modalIndex to the element. An out-of-range index, such as -1, only
     * moves the highlight.
     */
    private void updateSelectedModal(int modalIndex) {
        selectedModalIndex = modalIndex;
        if(selectedModalIndex >= 0 && selectedModalIndex < TextModalManager.sharedManager().modals.size()) {
            TextModalInfo modal = TextModalManager.sharedManager().modals.get(selectedModalIndex);

            // Drops the swatch highlight, so updateTextStyle keeps the modal's own stroke colour
            // instead of deriving one from the palette.
            updateSelectedColor(-1);
            // setChecked runs the switch listeners when the state changes, and they call
            // applyModal(null). That is why the modal is attached after both switches are set.
            if (modal.shadowRadius > 0) {
                shadowSwitch.setChecked(true);
            } else {
                shadowSwitch.setChecked(false);
            }

            if (modal.strokeWidth > 0) {
                strokeSwitch.setChecked(true);
            } else {
                strokeSwitch.setChecked(false);
            }

            textElement.applyModal(modal);
            updateTextStyle();
        }

        modalAdapter.notifyDataSetChanged();
    }

    private void applyModal(TextModalInfo modelInfo) {

    }

    /**
     * The edited element was taken out of g_element in onCreate. finish restores its text and
     * animation style, because elementSaved is still false here.
     */
    private void onClickCancel() {
        if (g_element != null) {
            g_element.strText = textBefore;
            g_element.animationStyle = selectedAnimateBefore;
        }
        finish();
    }

    /**
     * Copies the typed text, then hands the element back through the statics. elementSaved has to
     * be true before finish so that the rollback is skipped.
     */
    private void onClickOK() {
        textElement.strText = editText.getText().toString();

        g_element = textElement;
        g_isNew = isNew;
        elementSaved = true;

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Closes the soft keyboard for the window that holds the edit box. Each non-typing tab and
     * onDestroy call it.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethod.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Switching the shadow on copies the shadow of the attached modal when that modal has one.
     * Otherwise it uses type 0, radius 4, colour 333333 and full alpha. Switching it off sets type
     * and radius to 0. Either way the modal is then detached, because the element's shadow no
     * longer comes from it alone.
     */
    CompoundButton.OnCheckedChangeListener shadowCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (textElement.getModal() != null && textElement.getModal().shadowRadius > 0) {
                    textElement.shadowType = textElement.getModal().shadowType;
                    textElement.shadowRadius = textElement.getModal().shadowRadius;
                    textElement.shadowOffset = textElement.getModal().shadowOffset;
                    textElement.shadowColor = textElement.getModal().shadowColor;
                    textElement.shadowAlpha = textElement.getModal().shadowAlpha;
                } else {
                    textElement.shadowType = 0;
                    textElement.shadowRadius = 4;
                    textElement.shadowColor = "333333";
                    textElement.shadowAlpha = 1f;
                }
            } else {
                textElement.shadowType = 0;
                textElement.shadowRadius = 0;
            }

            textElement.applyModal(null);

            updateTextStyle();
        }
    };

    /**
     * Switching the stroke on copies both strokes of the attached modal when it has a stroke.
     * Otherwise it uses a white stroke of width 4 and no second stroke. Switching it off zeroes
     * both widths and resets both colours to white. The modal is then detached.
     */
    CompoundButton.OnCheckedChangeListener strokeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (textElement.getModal() != null && textElement.getModal().strokeWidth > 0) {
                    textElement.strokeWidth = textElement.getModal().strokeWidth;
                    textElement.strokeColor = textElement.getModal().strokeColor;

                    textElement.stroke2Width = textElement.getModal().stroke2Width;
                    textElement.stroke2Color = textElement.getModal().stroke2Color;
                } else {
                    textElement.strokeWidth = 4;
                    textElement.strokeColor = "ffffff";

                    textElement.stroke2Width = 0;
                    textElement.stroke2Color = "ffffff";
                }
            } else {
                textElement.strokeWidth = 0;
                textElement.strokeColor = "ffffff";

                textElement.stroke2Width = 0;
                textElement.stroke2Color = "ffffff";
            }

            textElement.applyModal(null);

            updateTextStyle();
        }
    };

    /**
     * Completes the element's style and shows it. It fills in white for a missing stroke, shadow
     * or text colour and a zero shadow offset. It pushes stroke, shadow, colour and typeface to
     * the edit box, copies the typed text into the element and hands the element to
     * animateElementView.
     */
    private void updateTextStyle() {
        String strokeColor = textElement.strokeColor;
        if (strokeColor == null || strokeColor.length() == 0) {strokeColor = "ffffff";}

        // pick a black or white stroke that contrasts with the text color's brightness
        if (selectedColorIndex >= 0 && textElement.strokeWidth > 0) {
            int color = Color.parseColor("#ff" + colors[selectedColorIndex]);
            // Weighted brightness from 0 to 255; above 128 the stroke becomes black.
            int grey = (int)( Color.red(color) * 0.3 + Color.green(color) * 0.59+ Color.blue(color) * 0.11);
            // Example: FE0200 gives 254 * 0.3 + 2 * 0.59 + 0 * 0.11 = 77, so the stroke is white;
            // ffffff gives 255, so it is black.
            if (grey > 128) {
                strokeColor = "000000";
            } else {
                strokeColor = "ffffff";
            }
        }
        // The derived colour is written back, so the element keeps the stroke colour that the
        // preview shows.
        textElement.strokeColor = strokeColor;

        editText.updateStroke(Color.parseColor("#ff" + strokeColor), textElement.strokeWidth,
                Color.parseColor("#ff" + textElement.stroke2Color), textElement.stroke2Width);

        if (textElement.shadowOffset == null) {
            textElement.shadowOffset = new MSizef(0.0f, 0.0f);
        }

        if (textElement.shadowColor == null || textElement.shadowColor.length() == 0) {
            textElement.shadowColor = "ffffff";
        }

        editText.updateShadow(textElement.shadowRadius, textElement.shadowOffset.width,
                textElement.shadowOffset.height,
                Color.parseColor("#ff" + textElement.shadowColor), textElement.shadowType,
                textElement.shadowAlpha);

        if (textElement.textColor == null) {textElement.textColor = "ffffff";}

        editText.setTextColor(Color.parseColor("#ff" + textElement.textColor));
        editText.updateTypeface(FontManager.sharedManager().typeFaceWithName(textElement.fontName));

        // Keeps strText in step with the box, so the animated preview shows what was typed.
        textElement.strText = editText.getText().toString();

        animateElementView.setElement(textElement);
        if (textElement.animationStyle == 0) {
            editText.setVisibility(View.VISIBLE);
            animateElementView.setVisibility(View.INVISIBLE);
        } else {
            editText.setVisibility(View.INVISIBLE);
            animateElementView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grid of the TextModalInfo entries held by TextModalManager. A tap calls updateSelectedModal
     * with the item's position, which relies on this list having the manager's order.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        ArrayList<TextModalInfo> modalInfos = new ArrayList<>();
        public MyAdapter() {
            modalInfos = new ArrayList<>();
        }

        /**
         * Replaces the contents rather than the list object, then rebinds every item.
         */
        public void updateModals(ArrayList<TextModalInfo> modals) {
            modalInfos.clear();
            modalInfos.addAll(modals);
            notifyDataSetChanged();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated without a parent, so the item root's XML layout params are dropped and the
            // RecyclerView supplies defaults.
            View view = getLayoutInflater().inflate(R.layout.modalgrid, null);
            return new MyAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder viewHolder, final int position) {
            final TextModalInfo modalInfo = modalInfos.get(position);

            // Position 0 shows a fixed image instead of a styled text sample.
            if (position == 0) {
                viewHolder.sampleEdit.setVisibility(View.GONE);
                viewHolder.sampleImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.sampleEdit.setVisibility(View.VISIBLE);
                viewHolder.sampleImage.setVisibility(View.GONE);
            }

            viewHolder.sampleEdit.setEffectScale(0.42f);
            viewHolder.sampleEdit.updateStroke(Color.parseColor("#ff" + modalInfo.strokeColor), modalInfo.strokeWidth,
                    Color.parseColor("#ff" + modalInfo.stroke2Color), modalInfo.stroke2Width);

            // Missing shadow and text colours are written into the modal object itself. That is
            // the same object the manager holds, since updateModals copied references.
            if (modalInfo.shadowOffset == null) {
                modalInfo.shadowOffset = new MSizef(0.0f, 0.0f);
            }

            if (modalInfo.shadowColor == null || modalInfo.shadowColor.length() == 0) {
                modalInfo.shadowColor = "ffffff";
            }

            viewHolder.sampleEdit.updateShadow(modalInfo.shadowRadius, modalInfo.shadowOffset.width,
                    modalInfo.shadowOffset.height,
                    Color.parseColor("#ff" + modalInfo.shadowColor), modalInfo.shadowType,
                    modalInfo.shadowAlpha);

            if (modalInfo.textColor == null) {modalInfo.textColor = "ffffff";}

            viewHolder.sampleEdit.setTextColor(Color.parseColor("#ff" + modalInfo.textColor));
            // Samples use the element's font, not the modal's, which is why updateSelectedFont
            // refreshes this grid too.
            viewHolder.sampleEdit.updateTypeface(FontManager.sharedManager().typeFaceWithName(textElement.fontName));

            viewHolder.sampleEdit.postInvalidate();

            // The highlight follows selectedModalIndex, so a -1 leaves every item plain.
            if (position == selectedModalIndex) {
                viewHolder.imageContainer.setBackgroundResource(R.drawable.corner_bg_font2);
            } else {
                viewHolder.imageContainer.setBackgroundResource(R.drawable.corner_bg_font);
            }

            // The same listener goes on the item and on each child that could take the touch
            // first.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateSelectedModal(position);
                }
            };
            viewHolder.itemView.setOnClickListener(listener);
            viewHolder.imageContainer.setOnClickListener(listener);
            viewHolder.sampleEdit.setOnClickListener(listener);
            viewHolder.button.setOnClickListener(listener);

            viewHolder.sampleEdit.setTag(new Integer(position));
        }

        @Override
        public int getItemCount() {
            return modalInfos.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            View imageContainer;
            StrokeEditText sampleEdit;
            View sampleImage;
            Button button;

            public ViewHolder(View itemView) {
                super(itemView);

                button = itemView.findViewById(R.id.btn_mask);
                imageContainer = itemView.findViewById(R.id.image_container);
                sampleEdit = (StrokeEditText)itemView.findViewById(R.id.sample_edit);
                sampleImage = itemView.findViewById(R.id.sample_image);
            }
        }
    }


    /**
     * Grid of FontManager's fonts, each shown by a bundled preview image. A font that is not
     * installed yet is downloaded when tapped and selected once the download succeeds.
     */
    class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder>
    {
        /**
         * HUD of the download started most recently; the task callbacks read this field when they
         * run.
         */
        KProgressHUD progressHUD;

        public FontAdapter()
        {
        }

        @Override
        public FontAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View view = getLayoutInflater().inflate(R.layout.gridfont, null);
            return new FontAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position)
        {
            viewHolder.imageview.setImageBitmap(FileHelper.getBitmapFromAsset(TextEditActivity2.this, "fonts/font_" + (position+1) + "@3x.png"));
            viewHolder.imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (position == selectedFontIndex) {
                viewHolder.imageContainer.setBackgroundResource(R.drawable.corner_bg_font2);
            } else {
                viewHolder.imageContainer.setBackgroundResource(R.drawable.corner_bg_font);
            }

            String fontName = FontManager.sharedManager().fontList()[position];

            // The download badge marks fonts that are not installed yet.
            if (FontManager.sharedManager().isTypeFaceInstalled(fontName)) {
                viewHolder.downloadImage.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.downloadImage.setVisibility(View.VISIBLE);
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String fontName = FontManager.sharedManager().fontList()[position];
                    // An installed font is selected at once. The follow-up assignment repeats the
                    // name updateSelectedFont stored, except at index 0, where it replaces the
                    // null with fontList()[0].
                    if (FontManager.sharedManager().isTypeFaceInstalled(fontName)) {
                        updateSelectedFont(position);

                        if (selectedFontIndex < FontManager.sharedManager().fontList().length) {
                            textElement.fontName = FontManager.sharedManager().fontList()[selectedFontIndex];
                            updateTextStyle();
                        }
                    } else {
                        // Downloads the font file by name into the fonts folder under the app
                        // path. Progress, success and failure arrive through the observer.
                        final DownloadTask downloadTask = new DownloadTask("https://fonts-cdn.example/fonts/" + fontName + ".ttf", UIApplication.getApp().appPath()+ "fonts/" + fontName + ".ttf");
                        downloadTask.observer = new DownloadTask.DownloadTaskObserver() {
                            @Override
                            public void onTaskProgress(final int bytesDownloaded, final int bytesTotal) {
                                // Skips reports with an unknown total or a count past it, which
                                // would push the pie past its maximum of 1000.
                                if (bytesTotal > 0 && bytesDownloaded <= bytesTotal) {
                                    UIApplication.getApp().postInMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 1000L keeps the product in long range; the result
                                            // runs from 0 to 1000, as setMaxProgress(1000) expects.
                                            progressHUD.setProgress((int) (1000L * bytesDownloaded / bytesTotal));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTaskSucceed() {
                                progressHUD.setLabel("Download Succeed");
                                UIApplication.getApp().postInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On the main thread: close the HUD, rebind the grid so
                                        // the badge disappears, then select the new font, detach
                                        // the modal and redraw.
                                        progressHUD.dismiss();
                                        notifyDataSetChanged();

                                        updateSelectedFont(position);
                                        textElement.applyModal(null);
                                        updateTextStyle();

                                        if (selectedFontIndex < FontManager.sharedManager().fontList().length) {
                                            textElement.fontName = FontManager.sharedManager().fontList()[selectedFontIndex];
                                            updateTextStyle();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onTaskFailed() {
                                progressHUD.setLabel("Download Failed");
                                UIApplication.getApp().postInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressHUD.dismiss();
                                    }
                                });
                            }
                        };

                        // The HUD is built after the task starts. Cancelling it also cancels the
                        // task.
                        downloadTask.start();

                        progressHUD = KProgressHUD.create(TextEditActivity2.this, KProgressHUD.Style.PIE_DETERMINATE)
                                .setMaxProgress(1000)
                                .setLabel("下载字体中...");

                        progressHUD.setCancellable(true);
                        progressHUD.setCancellable(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                downloadTask.cancel();
                            }
                        });

                        progressHUD.show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {return FontManager.sharedManager().fontList().length;}

        class ViewHolder extends RecyclerView.ViewHolder{
            View imageContainer;
            ImageView imageview;
            ImageView downloadImage;

            public ViewHolder(View itemView) {
                super(itemView);
                imageContainer = itemView.findViewById(R.id.image_container);
                imageview = (ImageView)itemView.findViewById(R.id.image);
                downloadImage = (ImageView)itemView.findViewById(R.id.iv_download);
            }
        }
    }

    /**
     * Grid of AnimateManager's styles. A position equals the animationStyle value it selects, and
     * 0 means no animation.
     */
    class AnimationAdapter extends RecyclerView.Adapter<AnimationAdapter.AnimationViewHolder> {
        public AnimationAdapter() {
        }

        @Override
        public AnimationAdapter.AnimationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = getLayoutInflater().inflate(R.layout.grid_animation, null);
            return new AnimationAdapter.AnimationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AnimationAdapter.AnimationViewHolder viewHolder, final int position) {
            // Position 0 shows a fixed image instead of an animated sample.
            if (position == 0) {
                viewHolder.sampleAnimate.setVisibility(View.GONE);
                viewHolder.sampleImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.sampleAnimate.setVisibility(View.VISIBLE);
                viewHolder.sampleImage.setVisibility(View.GONE);
            }

            // Samples use a 10 dp line height, half of the main preview's 20 dp.
            if (position != 0) {
                viewHolder.sampleAnimate.setLineHeight(DisplayUtil.dip2px(TextEditActivity2.this, 10));
                viewHolder.sampleAnimate.setElement(AnimateManager.sharedManager().sampleElement(position));
            }

            // The highlight reads the element's style directly, so updateSelectedAnimate only has
            // to rebind the grid.
            if (position == textElement.animationStyle) {
                viewHolder.imageContainer.setBackgroundResource(R.drawable.corner_bg_font2);
            } else {
                viewHolder.imageContainer.setBackgroundResource(R.drawable.corner_bg_font);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateSelectedAnimate(position);
                }
            };
            viewHolder.itemView.setOnClickListener(listener);
            viewHolder.imageContainer.setOnClickListener(listener);
            viewHolder.sampleAnimate.setOnClickListener(listener);
            viewHolder.button.setOnClickListener(listener);

            viewHolder.sampleAnimate.setTag(new Integer(position));
        }

        /**
         * One item per animation style known to AnimateManager, including style 0.
         */
        @Override
        public int getItemCount() {return AnimateManager.sharedManager().animateCount();}

        class AnimationViewHolder extends RecyclerView.ViewHolder{
            View imageContainer;
            AnimateElementView sampleAnimate;
            View sampleImage;
            Button button;

            public AnimationViewHolder(View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.btn_mask);
                imageContainer = itemView.findViewById(R.id.image_container);
                sampleAnimate = (AnimateElementView)itemView.findViewById(R.id.sample_animate);
                sampleImage = itemView.findViewById(R.id.sample_image);
            }
        }
    }
}
