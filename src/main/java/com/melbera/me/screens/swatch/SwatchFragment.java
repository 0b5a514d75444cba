/*
 * Shows one colour swatch from the active palette full-screen, with a pull-down sheet of fabric
 * textures that can be laid over it, swipe navigation to neighbouring swatches, colour-match
 * launchers and a like button for a per-season favourites file. The swatch must be given through
 * setSwatch before the view is built, because onViewCreated uses it at once. The sheet state and
 * chosen fabric are read from activity preferences in onCreateView and written back in onPause. In
 * onStart the favourites file is loaded, and the like icon is selected when any stored colour is
 * within a small LAB distance of the current swatch.
 */
package com.melbera.me.screens.swatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.R;
import com.melbera.me.activities.SwatchActivity;
import com.melbera.me.color_names.ColorNameHelper;
import com.melbera.me.misc.OnSwipeTouchListener;
import com.melbera.me.misc.Utils;
import com.melbera.me.model.FavoritePaletteModel;
import com.melbera.me.model.Palette;
import com.melbera.me.model.Texture;
import com.melbera.me.screens.colormatch.colormatch_camera.CameraColormatchActivityLauncher;
import com.melbera.me.screens.colormatch.colormatch_picture.PictureColormatchActivityLauncher;
import com.melbera.me.utils.favorites_utils.FavoriteFileUtils;
import com.melbera.me.views.SwatchLabelView;
import com.melbera.me.views.TexturedSwatchView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

public class SwatchFragment extends Fragment implements View.OnClickListener {

    /**
     * Name of the favourites file for the active season, rebuilt in initPaletteName on every
     * initFavoriteData call.
     */
    private String favoritePaletteName = "";
    /**
     * In-memory copy of that file; add and remove work on this list and then rewrite the whole
     * file.
     */
    private FavoritePaletteModel favoritePalette = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * No arguments are bundled, so the caller supplies the swatch separately through setSwatch.
     */
    public static SwatchFragment newInstance() {
        return new SwatchFragment();
    }

    private MyPaletteApp mMyPaletteApp;
    private CameraColormatchActivityLauncher mColormatchCameraActivityLauncher;
    private PictureColormatchActivityLauncher mColormatchPictureActivityLauncher;
    /**
     * Current swatch; it must be non-null before onViewCreated, which dereferences it on its first
     * line.
     */
    private Palette.Swatch mSwatch;
    /**
     * Neighbours for swipe navigation; null means no move in that direction.
     */
    private Palette.Swatch mNextSwatch;
    private Palette.Swatch mPrevSwatch;
    /**
     * Texture drawn over the swatch; null means plain colour. It is restored from preferences as
     * JSON and cleared by tapping the selected fabric again.
     */
    private Texture.Fabric mFabric;
    private TextView mColorLabel;
    private TopSheetBehavior mTopSheetBehavior;
    private View mTopSheetHandle;
    private Animation animationRotateToTop;
    private Animation animationRotateToBottom;
    private Animation animationRotateToBottomFast;
    /**
     * View of the selected item in the fabric strip, so its label can be unselected when the
     * choice changes.
     */
    private TexturedSwatchView mSelectedFabricView;
    private TexturedSwatchView mFullScreenSwatchView;

    /**
     * Holds BottomSheetBehavior constants even though the sheet uses TopSheetBehavior; this
     * default applies only when no state was saved.
     */
    private int mTopSheetState = BottomSheetBehavior.STATE_EXPANDED;

    private ImageView mStartLikeColor;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mColormatchCameraActivityLauncher = new CameraColormatchActivityLauncher(this);
        mColormatchPictureActivityLauncher = new PictureColormatchActivityLauncher(this);
        // Loaded here rather than in onViewCreated so the instances survive view recreation of
        // this retained fragment.
        animationRotateToTop = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_from_180_to_0);
        animationRotateToBottom = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_from_0_to_180);
        animationRotateToBottomFast = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_from_0_to_180_fast);
        // Fill-after keeps the handle at its final rotation once the animation ends, so the arrow
        // keeps showing the sheet state.
        animationRotateToTop.setFillAfter(true);
        animationRotateToBottom.setFillAfter(true);
        animationRotateToBottomFast.setFillAfter(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as mSwatch across configuration changes, since
        // they are not kept in arguments or saved state.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Read before inflation so onViewCreated applies the last sheet state and fabric; the keys
        // match the ones onPause writes.
        mTopSheetState = preferences.getInt("SwatchFragment.mBottomSheetState", mTopSheetState);
        String fabricJSON = preferences.getString("SwatchFragment.mFabric", null);
        if (fabricJSON != null) {
            mFabric = Texture.FabricSerializer.fromJSON(fabricJSON);
        }
        return inflater.inflate(R.layout.swatch_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        Log.d(SwatchFragment.class.getName(), "SwatchFragment.onViewCreated called with " + mSwatch.toString());

        mMyPaletteApp = (MyPaletteApp) getActivity().getApplication();

        // If the swatch is not in the active palette, the palette's first swatch is shown instead.
        if (mMyPaletteApp.getActivePalette().findIndexOf(mSwatch) < 0) {
            mSwatch = mMyPaletteApp.getActivePalette().getSwatches().get(0);
        }

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        toolbar.setTitle(mMyPaletteApp.getActivePalette().getFullName());
        if (mMyPaletteApp.getActiveSeasonId() != null) {
            String subtitle = null;
            // A season id not listed leaves the subtitle null.
            switch (mMyPaletteApp.getActiveSeasonId()) {
                case "custom_palettes_type":
                    subtitle = requireContext().getString(R.string.custom_palette_subtitle);
                    break;
                case "cool_summer":
                    subtitle = requireContext().getString(R.string.classic_summer_subtitle);
                    break;
                case "cool_winter":
                    subtitle = requireContext().getString(R.string.classic_winter_subtitle);
                    break;
                case "warm_autumn":
                    subtitle = requireContext().getString(R.string.classic_autumn_subtitle);
                    break;
                case "warm_spring":
                    subtitle = requireContext().getString(R.string.classic_spring_subtitle);
                    break;
            }
            toolbar.setSubtitle(subtitle);
        }

        Palette.Swatch nextAround = mMyPaletteApp.getActivePalette().getNext(mSwatch);
        Palette.Swatch prevAround = mMyPaletteApp.getActivePalette().getPrevious(mSwatch);
        // When the palette returns the current swatch as its own neighbour, that direction is
        // treated as having none, so a swipe there does nothing.
        mNextSwatch = mSwatch.equals(nextAround) ? null : nextAround;
        mPrevSwatch = mSwatch.equals(prevAround) ? null : prevAround;

        Intent intent = requireActivity().getIntent();
        boolean showSwipeSuggestion = intent.getBooleanExtra("showSwipeSuggestion", false);
        // The hint is shown only when the launching intent asks for it and at least one direction
        // can be swiped.
        if (showSwipeSuggestion && (mPrevSwatch != null || mNextSwatch != null)) {
            LinearLayout swipeSuggestion = view.findViewById(R.id.swipe_suggestion);
            swipeSuggestion.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    swipeSuggestion.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The hint stays fully visible for two seconds, then fades; the listener hides it with
            // GONE when the fade ends.
            swipeSuggestion.postDelayed(() -> swipeSuggestion.startAnimation(animation), 2000);
        }

        // Init full-screen swatch view in the background
        mFullScreenSwatchView = view.findViewById(R.id.fullscreen_swatch_view);
        mFullScreenSwatchView.setSwatchAndTexture(mSwatch, mFabric);

        // Init color label
        mColorLabel = view.findViewById(R.id.colorLabel);
        // The label background uses the swatch colour at half brightness, so the text stays apart
        // from the swatch behind it.
        mColorLabel.setBackgroundColor(darkenColor(mSwatch.getColor()));
        if (TextUtils.isEmpty(mSwatch.getLabel())) {
            // With no label set, a colour name or hex string is derived from the swatch's hex
            // value.
            mColorLabel.setText(ColorNameHelper.INSTANCE.colorNameOrHex(mSwatch.getHex()));
        } else {
            mColorLabel.setText(mSwatch.getLabel());
        }

        // Init FABs
        FloatingActionButton colorMatchCameraButton = view.findViewById(R.id.colormatch_camera_button);
        colorMatchCameraButton.setOnClickListener(this);
        FloatingActionButton colorMatchPictureButton = view.findViewById(R.id.colormatch_picture_button);
        colorMatchPictureButton.setOnClickListener(this);

        mStartLikeColor = view.findViewById(R.id.iv_like_swatch_fragment);

        // The same darkened colour tints the divider, the handle background and every fabric
        // label.
        int darkColor = darkenColor(mSwatch.getColor());
        view.findViewById(R.id.textures_bottom_divider)
                .getBackground().setColorFilter(darkColor, PorterDuff.Mode.SRC_ATOP);

        mTopSheetHandle = view.findViewById(R.id.top_sheet_handle);
        mTopSheetHandle.setClickable(true);
        // Both the handle and its background route to the same toggle in onClick.
        mTopSheetHandle.setOnClickListener(this);
        View topSheetHandleBckg = view.findViewById(R.id.top_sheet_handle_bckg);
        topSheetHandleBckg.setOnClickListener(this);
        topSheetHandleBckg.getBackground().setColorFilter(darkColor, PorterDuff.Mode.SRC_ATOP);

        // Setup the textures sheet
        View topSheet = view.findViewById(R.id.swatch_bottom_sheet);
        // The saved state is applied before the callback is set, so restoring it does not run the
        // callback's rotation.
        mTopSheetBehavior = TopSheetBehavior.from(topSheet);
        mTopSheetBehavior.setState(mTopSheetState);
        mTopSheetBehavior.setTopSheetCallback(new TopSheetBehavior.TopSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View topSheet, int newState) {
                // The handle rotates only when the state really changes. The swipe and click
                // handlers set mTopSheetState before calling setState, so their own rotation is
                // not repeated here.
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                    case BottomSheetBehavior.STATE_HIDDEN:
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        if (mTopSheetState != BottomSheetBehavior.STATE_EXPANDED) {
                            mTopSheetHandle.startAnimation(animationRotateToBottom);
                        }
                        mTopSheetState = BottomSheetBehavior.STATE_EXPANDED;
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        if (mTopSheetState != BottomSheetBehavior.STATE_COLLAPSED) {
                            mTopSheetHandle.startAnimation(animationRotateToTop);
                        }
                        mTopSheetState = BottomSheetBehavior.STATE_COLLAPSED;
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View topSheet, float slideOffset) {

            }
        });

        // A restored expanded sheet needs its handle turned at once; the fast animation plus
        // fill-after leaves it pointing the expanded way.
        if (mTopSheetState == BottomSheetBehavior.STATE_EXPANDED) {
            mTopSheetHandle.startAnimation(animationRotateToBottomFast);
        }

        // Add a listener to handle gestures
        mFullScreenSwatchView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            // Swipe up collapses the sheet; the field is set first so the state callback sees no
            // change.
            public boolean onSwipeTop() {
                mTopSheetState = BottomSheetBehavior.STATE_COLLAPSED;
                mTopSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                mTopSheetHandle.startAnimation(animationRotateToTop);
                return true;
            }

            // Swipe right goes back to the previous swatch with a matching slide.
            public boolean onSwipeRight() {
                if (mPrevSwatch != null) {
                    restartWithAnotherSwatch(mPrevSwatch, SwatchActivity.TransitionType.SLIDE_PREV);
                }
                return true;
            }

            public boolean onSwipeLeft() {
                if (mNextSwatch != null) {
                    restartWithAnotherSwatch(mNextSwatch, SwatchActivity.TransitionType.SLIDE_NEXT);
                }
                return true;
            }

            // Swipe down expands the sheet, mirroring onSwipeTop.
            public boolean onSwipeBottom() {
                mTopSheetState = BottomSheetBehavior.STATE_EXPANDED;
                mTopSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                mTopSheetHandle.startAnimation(animationRotateToBottom);
                return true;
            }

        });
        initLike();
        // initLike is safe here because mStartLikeColor was found above; the fabric strip needs
        // the dark colour for its labels.
        initSwatches(view, darkColor);
    }

    private void initLike() {
        mStartLikeColor.setOnClickListener(this);
    }

    /**
     * Starts a new SwatchActivity for the given swatch and transition rather than updating this
     * fragment in place.
     */
    private void restartWithAnotherSwatch(Palette.Swatch swatch, SwatchActivity.TransitionType anim) {
        SwatchActivity.start(getActivity(), swatch, anim, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on every start so the like icon follows changes to the favourites file or to
        // the active season.
        initFavoriteData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points both launchers at this instance on each resume, since they were created in
        // onAttach and this fragment outlives its views.
        mColormatchCameraActivityLauncher.setOwnerFragment(this);
        mColormatchPictureActivityLauncher.setOwnerFragment(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera launcher gets permission results.
        mColormatchCameraActivityLauncher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving sheet state and selected fabric
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("SwatchFragment.mBottomSheetState", mTopSheetState);
        if (mFabric == null) {
            // The key is removed rather than stored as null, so onCreateView reads null and leaves
            // mFabric unset.
            editor.remove("SwatchFragment.mFabric");
        } else {
            String fabricJSON = Texture.FabricSerializer.toJSON(mFabric);
            editor.putString("SwatchFragment.mFabric", fabricJSON);
        }
        // commit writes synchronously, so the values are on disk before the fragment goes further.
        editor.commit();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initSwatches(View view, int darkColor) {
        // Builds one strip item per fabric. Each item is a FrameLayout holding a
        // TexturedSwatchView, which holds its name label; the tags set here let onClick find both
        // views from a clicked container.
        Texture.Fabric[] fabricsArray = mMyPaletteApp.getFabrics().asArray();
        LinearLayout containerLayout = view.findViewById(R.id.textures_container);

        int itemWidth = getResources().getDimensionPixelSize(R.dimen.fabric_swatch_width);
        int labelMargin = getResources().getDimensionPixelSize(R.dimen.margin_tiny);

        // Item height is the square swatch width plus the label height, so the label sits below
        // the swatch area.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth,
                (int) (itemWidth + getResources().getDimension(R.dimen.swatch_color_label_height)));

        FrameLayout.LayoutParams swatchViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < fabricsArray.length; i++) {
            final FrameLayout container = new FrameLayout(getActivity());
            container.setLayoutParams(layoutParams);
            // One pixel of padding each side leaves a thin gap between neighbouring fabrics.
            container.setPadding(1, 0, 1, 0);

            final TexturedSwatchView frame = new TexturedSwatchView(getActivity());
            frame.setLayoutParams(swatchViewLayoutParams);
            frame.setTag("TexturedSwatchView");

            SwatchLabelView tvName = new SwatchLabelView(getActivity(), darkColor);
            FrameLayout.LayoutParams labelViewLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // The label is pinned to the bottom of the frame and spans its width.
            labelViewLayout.gravity = Gravity.BOTTOM;
            tvName.setTag("TextView");
            tvName.setLayoutParams(labelViewLayout);
            tvName.setPadding(labelMargin, labelMargin, labelMargin, labelMargin);
            tvName.setTextColor(Color.WHITE);
            tvName.setGravity(Gravity.CENTER_HORIZONTAL);
            tvName.setText(fabricsArray[i].getName());

            container.addView(frame);
            frame.addView(tvName);

            // Each item shows the current swatch colour under its own fabric, as a preview of the
            // choice.
            frame.setSwatchAndTexture(mSwatch, fabricsArray[i]);
            containerLayout.addView(container);

            container.setClickable(true);
            // Container clicks fall to the default branch of onClick, which treats the view as a
            // fabric item.
            container.setOnClickListener(this);
            // The saved fabric is re-selected by equality, since the restored object differs from
            // the one in the app's list.
            if (fabricsArray[i].equals(mFabric)) {
                mSelectedFabricView = frame;
                tvName.setSelected(true);
                HorizontalScrollView scrollView = view.findViewById(R.id.scroll_textures_container);
                // Posted because the container has no position until layout; scrolling then brings
                // the selected fabric into view.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(container.getLeft(), 0);
                    }
                });
            }
        }
    }

    /**
     * Must be called before the view is created.
     */
    public void setSwatch(Palette.Swatch swatch) {
        this.mSwatch = swatch;
    }

    /**
     * Converts to HSV and halves only the value. A colour with value 1.0 comes out at 0.5 with the
     * same hue and saturation, so full red becomes a red at about half brightness.
     */
    int darkenColor(int color) {
        float[] colorData = new float[3];
        Color.colorToHSV(color, colorData);
        colorData[2] = colorData[2] * 0.5f;
        return Color.HSVToColor(colorData);
    }

    @Override
    public void onClick(View view) {
        // Views without a listed id are fabric items from initSwatches; the default branch relies
        // on that and casts them to FrameLayout.
        switch (view.getId()) {
            case R.id.colormatch_camera_button:
                mColormatchCameraActivityLauncher.startActivity(mSwatch);
                break;
            case R.id.colormatch_picture_button:
                mColormatchPictureActivityLauncher.startActivity(mSwatch);
                break;
            case R.id.go_back:
                getActivity().finish();
                break;
            case R.id.top_sheet_handle_bckg:
            case R.id.top_sheet_handle:
                // The tap toggles between expanded and collapsed, updating the field and turning
                // the handle.
                if (mTopSheetState == BottomSheetBehavior.STATE_EXPANDED) {
                    mTopSheetState = BottomSheetBehavior.STATE_COLLAPSED;
                    mTopSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    mTopSheetHandle.startAnimation(animationRotateToTop);
                } else {
                    mTopSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    mTopSheetState = BottomSheetBehavior.STATE_EXPANDED;
                    mTopSheetHandle.startAnimation(animationRotateToBottom);
                }
                break;
            case R.id.iv_like_swatch_fragment:
                // Updates the favourites file, then records a change time for it.
                onFavoriteClick();
                updateSP();
                break;
            default:
                // The old label is found through the selected frame, since the label is that
                // frame's child.
                if (mSelectedFabricView != null) {
                    SwatchLabelView textView = mSelectedFabricView.findViewWithTag("TextView");
                    textView.setSelected(false);
                }
                FrameLayout swatchContainer = (FrameLayout) view;
                TexturedSwatchView frame = swatchContainer.findViewWithTag("TexturedSwatchView");
                // Tapping the selected fabric again clears it, so the full-screen view goes back
                // to plain colour.
                if (mSelectedFabricView == frame) {
                    mFabric = null;
                    mSelectedFabricView = null;
                    String toastMessageSuffix = getString(R.string.no_fabric_no_label_view_toast);
                    // The toast names the swatch label when one is set; otherwise it uses the
                    // no-label text.
                    if (mSwatch.getLabel().length() > 0) {
                        toastMessageSuffix = String.format(getString(R.string.no_fabric_view_toast), mSwatch.getLabel());
                    }
                    Utils.INSTANCE.showFabricToast(getActivity(), toastMessageSuffix, Toast.LENGTH_SHORT);
                } else {
                    mSelectedFabricView = frame;
                    mFabric = frame.getFabric();
                    SwatchLabelView textView = swatchContainer.findViewWithTag("TextView");
                    textView.setSelected(true);
                    Utils.INSTANCE.showFabricToast(getActivity(), String.format(getString(R.string.fabric_view_toast), mFabric.getName()), Toast.LENGTH_SHORT);
                    // Analytics are sent only when a fabric is chosen, not when it is cleared.
                    mMyPaletteApp.sendClickEventToAnalytics("action", "fabric");
                }
                // Redraws the background with the new fabric, or with none.
                mFullScreenSwatchView.setSwatchAndTexture(mSwatch, mFabric);
        }
    }

    /**
     * Order matters: the name picks the file, the file fills favoritePalette, and the like state
     * is worked out from that list.
     */
    private void initFavoriteData() {
        initPaletteName();
        initFavoritePaletteFromJson();
        initLikeSelected();
    }

    private void initPaletteName() {
        favoritePaletteName = mMyPaletteApp.getActiveSeasonName() + " - Favorite Colors";
    }

    private void initFavoritePaletteFromJson() {
        // The file name comes from favoritePaletteName, so each season name has its own favorites
        // file, created empty on first use.
        if (!FavoriteFileUtils.INSTANCE.getFileFromDir(favoritePaletteName).exists()) {
            createNewJsonPalette();
        }
        favoritePalette = FavoriteFileUtils.INSTANCE.getFavoritePaletteJson(favoritePaletteName);
    }

    private void initLikeSelected() {
        // The selected state also tells updatePaletteInJson whether a tap removes or adds.
        mStartLikeColor.setSelected(isCurrentColorExist());
    }

    /**
     * Each stored hex string must be parseable by Color.parseColor, which throws otherwise. A
     * match means LAB distance under 5, not equal hex values.
     */
    private boolean isCurrentColorExist() {
        for (int i = 0; i < favoritePalette.getColors().size(); i++) {
            String hex = favoritePalette.getColors().get(i);
            int colorInt = Color.parseColor(hex);
            if (colorsAreClose(new Palette.Swatch(colorInt).getLAB(), mSwatch.getLAB())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Straight-line distance in LAB space. For example (50, 10, 10) and (53, 14, 10) give sqrt(9 +
     * 16 + 0) = 5, which is not below 5, so those two count as different.
     */
    private Boolean colorsAreClose(double[] color1LAB, double[] color2LAB) {
        Double deltaL = color2LAB[0] - color1LAB[0];
        Double deltaA = color2LAB[1] - color1LAB[1];
        Double deltaB = color2LAB[2] - color1LAB[2];

        Double deltaE = Math.sqrt(deltaL * deltaL + deltaA * deltaA + deltaB * deltaB);
        return deltaE < 5;
    }

    private void onFavoriteClick() {
        updatePaletteInJson();
    }

    private void updatePaletteInJson() {
        // The icon's state decides the action: selected removes a close match, otherwise the hex
        // is added.
        if (mStartLikeColor.isSelected()) {
            getFirebaseAnalytics().logEvent("Favorite_like_remove", null);
            removeColor();
            Utils.INSTANCE.showToast(requireActivity(), getString(R.string.favorite_color_removed), Toast.LENGTH_SHORT);
        } else if (favoritePalette.getColors().size() < 51) {
            getFirebaseAnalytics().logEvent("Favorite_like_set", null);
            Utils.INSTANCE.showToast(requireActivity(), getString(R.string.favorite_color_added), Toast.LENGTH_SHORT);
            favoritePalette.getColors().add(mSwatch.getHex());
        } else {
            Utils.INSTANCE.showToast(requireActivity(), getString(R.string.favorite_toast_max_colors), Toast.LENGTH_SHORT);
            // Returns before the file write and reload, so nothing changes on disk.
            return;
        }

        // A new model from the edited list replaces the saved file under the same name.
        FavoriteFileUtils.INSTANCE.updateFavoritePaletteInJson(
                FavoriteFileUtils.INSTANCE.createFavPaletteModel(favoritePalette.getColors(), favoritePaletteName),
                favoritePaletteName);

        // Reloads from the file just written and sets the like icon again.
        initFavoriteData();
    }

    /**
     * Removes only the first stored colour within the LAB distance; if two are close to the
     * swatch, one stays and the icon stays selected after the reload.
     */
    private void removeColor() {
        for (int i = 0; i < favoritePalette.getColors().size(); i++) {
            String hex = favoritePalette.getColors().get(i);
            int colorInt = Color.parseColor(hex);
            if (colorsAreClose(new Palette.Swatch(colorInt).getLAB(), mSwatch.getLAB())) {
                favoritePalette.getColors().remove(i);
                break;
            }
        }
    }

    /**
     * Writes an empty favourites list under the current name. The nested initFavoriteData then
     * finds the file and loads it, and the caller loads it once more.
     */
    private void createNewJsonPalette() {
        ArrayList<String> color = new ArrayList<>();
        FavoriteFileUtils.INSTANCE.saveFavoritePaletteInJson(FavoriteFileUtils.INSTANCE.createFavPaletteModel(color, favoritePaletteName), favoritePaletteName);
        initFavoriteData();
    }

    private void updateSP() {
        // Reads the map of changed favourite files, stamps this file with the current time, and
        // saves the map back.
        HashMap<String, Long> savedFilesWithUpdatedTimestamp = mMyPaletteApp.getPreferencesDataStore().getFavoritePalettesThatAreChanged();
        savedFilesWithUpdatedTimestamp.put(favoritePaletteName, System.currentTimeMillis());
        mMyPaletteApp.getPreferencesDataStore().saveFavoritePalettesThatAreChanged(savedFilesWithUpdatedTimestamp);
    }

    /**
     * Created lazily through requireContext, so it can only be first used while the fragment is
     * attached.
     */
    private FirebaseAnalytics getFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        }
        return mFirebaseAnalytics;
    }
}
