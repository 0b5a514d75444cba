/*
 * Lists every palette in PalettesIndex for the palette switcher activity, which must host it.
 * render rebuilds the rows, the selected-palette label and the visibility of the buttons and
 * progress bar. It works from the fields selectedPalette and loading, the billing unlock state and
 * the sign-in state. Every state change sets a field and calls render. render does nothing while
 * there is no view, so state set before onViewCreated only updates the fields, and onViewCreated
 * then renders it.
 */
package com.melbera.me.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbera.me.misc.RetryListener;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.melbera.me.MyPaletteApp;
import com.melbera.me.R;
import com.melbera.me.activities.PaletteSwitcherActivity;
import com.melbera.me.model.Palette;
import com.melbera.me.model.PalettesIndex;
import com.melbera.me.screens.choose_palette.adapters.PaletteAdapter;
import com.melbera.me.screens.choose_palette.model.PaletteItem;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The palettes of the switcher: free ones, or all once unlocked, can be selected; the others
 * offer the purchase. The selected palette is named above the list. State changes arriving before
 * the view exists are shown when it is created.
 */
public class PaletteListFragment extends Fragment implements PaletteListener {
    /**
     * Argument keys for the initial selected palette and the price text. The price is kept as a
     * string, not as the SkuDetails.
     */
    private static final String SELECTED_PALETTE = "selectedPalette";
    private static final String PRICE = "price";
    /**
     * Created with the fragment, not the view, so the same adapter is reattached when the view is
     * rebuilt.
     */
    private final PaletteAdapter adapter = new PaletteAdapter();
    private String selectedPalette;
    private boolean loading = false;

    public PaletteListFragment() {
        super(R.layout.palette_list_fragment);
    }

    public static PaletteListFragment newInstance(String selectedPalette, SkuDetails skuDetails) {
        PaletteListFragment fragment = new PaletteListFragment();
        Bundle arguments = new Bundle();

        arguments.putString(SELECTED_PALETTE, selectedPalette);
        arguments.putString(PRICE, skuDetails.getPrice());
        fragment.setArguments(arguments);
        return fragment;
    }

    private PaletteSwitcherActivity getSwitcher() {
        return (PaletteSwitcherActivity) requireActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the argument is read back here. A palette selected later lives only in the field
        // and is never written to the arguments, so a recreated fragment starts from the argument
        // again.
        selectedPalette = requireArguments().getString(SELECTED_PALETTE);
    }

    /**
     * Registers here, not in onCreate: a restored fragment is created before the switcher has
     * its listener list.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView list = view.findViewById(R.id.palette_list_recycler);

        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        view.findViewById(R.id.palette_list_unlock).setOnClickListener(v -> unlock());
        view.findViewById(R.id.palette_list_done).setOnClickListener(
                v -> getSwitcher().finishPaletteSelection(null));
        view.findViewById(R.id.palette_list_refresh).setOnClickListener(
                v -> getSwitcher().refreshCustomPalettes());
        // The host activity must also implement RetryListener, or the click throws
        // ClassCastException.
        view.findViewById(R.id.palette_list_retry).setOnClickListener(
                v -> ((RetryListener) requireActivity()).onRetry());
        // Rendering right after registering shows any state set before the view existed.
        getSwitcher().registerPaletteListener(this);
        render();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        render();
    }

    /**
     * Sets the selection first, so the single render triggered by setLoading shows both changes.
     */
    public void refreshActivePalette(String selectedPalette, boolean loading) {
        this.selectedPalette = selectedPalette;
        setLoading(loading);
    }

    /**
     * Loading shows until the purchase flow ends.
     */
    private void unlock() {
        setLoading(true);
        getSwitcher().onUnlockClicked();
    }

    @Override
    public void onPaletteSelected(String resource) {
        selectedPalette = resource;
        render();
    }

    @Override
    public void onUnlocked() {
        // render reads billing again, so this also turns locked rows into selectable ones when
        // billing now reports the unlock.
        setLoading(false);
    }

    private void render() {
        View view = getView();

        if (view == null) {
            return;
        }

        MyPaletteApp app = (MyPaletteApp) requireActivity().getApplication();
        boolean unlocked = app.getBilling().isUnlocked();
        boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null;
        // Kotlin function types called from Java must return Unit.INSTANCE.
        Function1<Palette, Unit> select = palette -> {
            getSwitcher().selectPalette(palette.getResourceName());
            return Unit.INSTANCE;
        };
        Function0<Unit> unlock = () -> {
            unlock();
            return Unit.INSTANCE;
        };
        List<PaletteItem> items = new ArrayList<>();
        TextView selected = view.findViewById(R.id.palette_list_selected);
        TextView unlockButton = view.findViewById(R.id.palette_list_unlock);

        // Cleared first, so the label stays empty when selectedPalette matches none of the listed
        // palettes.
        selected.setText(null);

        for (PalettesIndex.PaletteInfo info : app.getRepository().getPalettes()) {
            Palette palette = app.getRepository().buildPalette(app, info.getResourceName());
            // Custom palettes are told apart by their resource-name prefix and get an empty
            // description. Standard ones resolve theirs by string name, and an unknown name makes
            // getString throw Resources.NotFoundException.
            boolean custom = info.getResourceName().startsWith(Palette.CUSTOM_PREFIX);
            String description = custom ? "" : getString(getResources().getIdentifier(
                    info.getDescriptionStringId(), "string", requireContext().getPackageName()));

            if (info.getResourceName().equals(selectedPalette)) {
                selected.setText(getString(R.string.palette_list_selected, palette.getFullName()));
            }

            // Free palettes are always selectable. The rest become selectable only once billing
            // reports the unlock; until then their row calls unlock().
            if (info.isFree() || unlocked) {
                items.add(custom
                        ? new PaletteItem.PaletteItemCustomUnlocked(palette, description, select)
                        : new PaletteItem.PaletteStandardItemUnlocked(palette, description, select));
            } else {
                items.add(custom
                        ? new PaletteItem.PaletteItemCustomLocked(palette, description, unlock, true)
                        : new PaletteItem.PaletteStandardItemLocked(palette, description, unlock, true));
            }
        }

        adapter.setData(items);
        unlockButton.setText(getString(R.string.palette_list_unlock, requireArguments().getString(PRICE)));
        unlockButton.setVisibility(unlocked ? View.GONE : View.VISIBLE);
        // Progress follows loading. Refresh and retry show only when signed in, and never
        // together: signed in and loading gives progress and retry, signed in and idle gives
        // refresh alone, and signed out shows neither.
        view.findViewById(R.id.palette_list_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.palette_list_refresh).setVisibility(signedIn && !loading ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.palette_list_retry).setVisibility(signedIn && loading ? View.VISIBLE : View.GONE);
    }
}
