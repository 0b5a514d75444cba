/*
 * Shows the palettes of one season, or the user's custom palettes, in a list. Clicks lead to
 * selecting a palette, to the premium screen or purchase flow, or to an external page for creating
 * a palette. observeViewModel collects the view model's palette Resource stream and turns each
 * Success into stored active-palette fields and adapter items, and setItems attaches the
 * fragment's click lambdas to each item type. The active palette, season id and season name are
 * written to preferencesDataStore on selection and on each successful load, and goBack reads them
 * to choose between popping the back stack and opening the color-type screen. Fragment-result
 * listeners, registered when the premium screen is opened, let that screen switch the unlock
 * button to purchasing and trigger a refresh, and onDestroy clears those results.
 */
package com.melbera.me.screens.choose_palette

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.clearFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.melbera.me.MyPaletteApp
import com.melbera.me.R
import com.melbera.me.billing.BillingData
import com.melbera.me.billing.BillingHelper
import com.melbera.me.databinding.ChoosePaletteFragmentBinding
import com.melbera.me.misc.Resource
import com.melbera.me.misc.Utils
import com.melbera.me.misc.delegates.viewBinding
import com.melbera.me.model.Palette
import com.melbera.me.model.PalettesIndex
import com.melbera.me.screens.choose_palette.adapters.PaletteAdapter
import com.melbera.me.screens.choose_palette.model.ChoosePaletteScreenData
import com.melbera.me.screens.choose_palette.model.PaletteItem
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class ChoosePaletteFragment : Fragment(R.layout.choose_palette_fragment) {

    private val binding by viewBinding(ChoosePaletteFragmentBinding::bind)
    private val viewModel by viewModels<ChoosePaletteViewModel>()
    private val myPaletteApp by lazy { requireActivity().application as MyPaletteApp }
    private val preferencesDataStore by lazy { myPaletteApp.preferencesDataStore }
    private val args by navArgs<ChoosePaletteFragmentArgs>()

    /**
     * Opens the premium screen for a locked palette and registers listeners for its results.
     * "ON_CHANGE_LEARN_BUTTON" turns the unlock button into a direct purchase button, and
     * "ON_PRODUCT_PURCHASED" reloads the list. A failure is logged and reported with an error
     * toast.
     */
    private val onLockedPaletteClick = {
        try {
            findNavController().navigate(
                ChoosePaletteFragmentDirections.actionChoosePaletteFragmentToPremiumFragment()
            )
            // Registering a listener for a key that already has one replaces the earlier listener,
            // so repeated clicks do not stack handlers.
            setFragmentResultListener("ON_CHANGE_LEARN_BUTTON") { _, _ ->
                with(binding.btnUnlock) {
                    text = getString(R.string.unlock)
                    setOnClickListener {
                        launchPurchaseFlow()
                    }
                }
            }

            setFragmentResultListener("ON_PRODUCT_PURCHASED") { _, _ ->
                viewModel.refresh()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.showToast(requireActivity(), getString(R.string.error), Toast.LENGTH_LONG)
        }
    }

    /**
     * Stores the chosen palette's resource name together with the season from the navigation
     * arguments, so the palette screen and later goBack checks see the new choice.
     */
    private val onUnlockedPaletteClick: (palette: Palette) -> Unit = {
        preferencesDataStore.activePaletteResourceName = it.resourceName
        preferencesDataStore.activeSeasonId = args.seasonId
        preferencesDataStore.activeSeasonName = args.seasonName
        findNavController().navigate(ChoosePaletteFragmentDirections.actionChoosePaletteFragmentToPaletteFragment())
    }

    private val onHeaderItemClick = {
        openNewPaletteLink()
    }

    /**
     * Both branches lead to the color-type screen. The action whose name ends in Inclusive is used
     * only when a palette resource name is already stored.
     */
    private val onFooterItemClick = {
        if (preferencesDataStore.activePaletteResourceName != null) {
            findNavController().navigate(
                ChoosePaletteFragmentDirections
                    .actionChoosePaletteFragmentToChooseColorTypeFragmentInclusive()
            )
        } else {
            findNavController().navigate(
                ChoosePaletteFragmentDirections
                    .actionChoosePaletteFragmentToChooseColorTypeFragment()
            )
        }
    }

    /**
     * One adapter is kept for the fragment's lifetime, and goBack reads its items as the list
     * currently shown.
     */
    private val adapter: PaletteAdapter = PaletteAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The palette index is initialized here only when the network is unavailable or there is
        // no signed-in user id; otherwise this step is skipped.
        if (!(Utils.isNetworkAvailable(MyPaletteApp.applicationContext)
                    && FirebaseAuth.getInstance().currentUser?.uid != null)
        ) {
            PalettesIndex.initialize(myPaletteApp)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initBackPressed()
        initUi(binding)
        observeViewModel(binding)
        // onViewCreated runs before onResume, so the season id is set before the refresh there.
        viewModel.seasonId = args.seasonId
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the fragment resumes, so returning from the premium screen or the
        // external page shows the current purchase state and custom palettes.
        viewModel.refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any stored result for these keys so that a later instance of the screen does not
        // receive a stale one.
        clearFragmentResult("ON_PRODUCT_PURCHASED")
        clearFragmentResult("ON_CHANGE_LEARN_BUTTON")
    }

    private fun initUi(binding: ChoosePaletteFragmentBinding) = with(binding) {
        with(toolbar) {
            // The custom season shows its name unchanged as the title and gets no subtitle. Other
            // seasons format the name into the palettes title and add a subtitle when Utils
            // returns one.
            title = if (args.seasonId != "custom_palettes_type") {
                getString(R.string.palettes_title, args.seasonName)
            } else {
                args.seasonName
            }
            if (args.seasonId != "custom_palettes_type") {
                val subtitle = Utils.getToolbarSubtitle(requireContext(), args.seasonId)
                if (subtitle != null) {
                    this.subtitle = subtitle
                }
            }
            setNavigationOnClickListener { goBack() }
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // Pull-to-refresh exists only for the custom season. The swipe indicator is reset at once,
        // and progress is shown through progressBar while the resource is Loading.
        if (args.seasonId == "custom_palettes_type") {
            swipeRefresh.apply {
                setColorSchemeResources(R.color.black)
                setOnRefreshListener {
                    isRefreshing = false
                    viewModel.refresh()
                }
            }
        } else {
            swipeRefresh.isEnabled = false
        }

        binding.premiumDescription.text = if (preferencesDataStore.premiumScreenWasShown) {
            getString(R.string.unlock_all_premium)
        } else {
            getString(R.string.learn_about_premium)
        }

        // Before the premium screen has been shown, the button reads learn and opens that screen.
        // Afterwards it starts the purchase directly. The listeners in the else branch switch the
        // button over once the premium screen reports back.
        with(binding.btnUnlock) {
            text = if (preferencesDataStore.premiumScreenWasShown) {
                getString(R.string.unlock)
            } else {
                getString(R.string.learn)
            }

            setOnClickListener {
                if (preferencesDataStore.premiumScreenWasShown) {
                    launchPurchaseFlow()
                } else {
                    findNavController().navigate(
                        ChoosePaletteFragmentDirections.actionChoosePaletteFragmentToPremiumFragment()
                    )
                    setFragmentResultListener("ON_CHANGE_LEARN_BUTTON") { _, _ ->
                        text = getString(R.string.unlock)
                        setOnClickListener {
                            launchPurchaseFlow()
                        }
                    }

                    setFragmentResultListener("ON_PRODUCT_PURCHASED") { _, _ ->
                        viewModel.refresh()
                    }
                }
            }
        }

        btnCreatePalette.setOnClickListener {
            openNewPaletteLink()
        }
    }

    private fun observeViewModel(binding: ChoosePaletteFragmentBinding): Unit = with(binding) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Both flows are collected in parallel; collection pauses while the view is below the
            // started state and ends with the view.
            awaitAll(
                async {
                    viewModel.palettes
                        .flowWithLifecycle(viewLifecycleOwner.lifecycle)
                        .catch { it.printStackTrace() }
                        .collect {
                            // Loading hides both the list and the placeholder. Success fills them.
                            // Error shows a toast and leaves through goBack.
                            progressBar.isVisible = it is Resource.Loading
                            when (it) {
                                Resource.Loading -> {
                                    listContainer.isVisible = false
                                    placeholder.isVisible = false
                                }
                                is Resource.Success -> {
                                    // Runs before setData so that the stored active palette
                                    // matches the loaded list before the items get their click
                                    // handlers.
                                    reloadActivePaletteData(it.data.palettes)
                                    setData(it.data)
                                }
                                is Resource.Error -> {
                                    Utils.showToast(
                                        requireActivity(),
                                        getString(R.string.custom_palettes_load_failed),
                                        Toast.LENGTH_LONG
                                    )
                                    goBack()
                                }
                            }
                        }
                },
                async {
                    // Each emission only shows the offline toast, and the screen stays as it is.
                    viewModel.onCustomPalettesLoadingFailed
                        .flowWithLifecycle(viewLifecycleOwner.lifecycle)
                        .catch { it.printStackTrace() }
                        .collect {
                            Utils.showToast(
                                requireActivity(),
                                getString(R.string.offline_error),
                                Toast.LENGTH_LONG
                            )
                        }
                }
            )
        }
    }

    private fun setData(screenData: ChoosePaletteScreenData) {
        // The premium banner shows only when the product is not purchased and a price is known.
        // For example, isPurchased false with purchaseCost null hides the banner and shows the
        // purchase-data error toast.
        binding.premiumLayout.isVisible =
            !screenData.isPurchased && screenData.purchaseCost != null
        if (!screenData.isPurchased && screenData.purchaseCost == null) {
            Utils.showToast(requireActivity(), getString(R.string.purchase_data_error), Toast.LENGTH_LONG)
        }
        if (args.seasonId == "custom_palettes_type") {
            // Only the custom season can be without palettes (its header row is always there) and
            // show the placeholder; other seasons always show the list.
            if (screenData.palettes.none { it.palette != null }) {
                binding.placeholder.isVisible = true
            } else {
                binding.listContainer.isVisible = true
                setItems(screenData.palettes)
            }
        } else {
            binding.listContainer.isVisible = true
            setItems(screenData.palettes)
        }
    }

    private fun setItems(list: List<PaletteItem>) {
        // The saved scroll state is restored before the data is set. It is cleared afterwards, so
        // it applies to only one list.
        viewModel.savedListState?.let {
            binding.recyclerView.layoutManager?.onRestoreInstanceState(it)
        }
        // Items are changed in place, each getting the lambda for its type. Locked items share
        // onLockedPaletteClick, and the footer also receives the season name. Types not listed
        // keep whatever onClick they had.
        list.forEach {
            when (it) {
                is PaletteItem.PaletteStandardItemUnlocked -> {
                    it.onClick = onUnlockedPaletteClick
                }
                is PaletteItem.PaletteStandardItemLocked -> {
                    it.onClick = onLockedPaletteClick
                }
                is PaletteItem.PaletteItemCustomUnlocked -> {
                    it.onClick = onUnlockedPaletteClick
                }
                is PaletteItem.PaletteItemCustomLocked -> {
                    it.onClick = onLockedPaletteClick
                }
                is PaletteItem.PaletteItemHeader -> {
                    it.onClick = onHeaderItemClick
                }
                is PaletteItem.PaletteItemFooter -> {
                    it.seasonName = args.seasonName
                    it.onClick = onFooterItemClick
                }
                else -> {
                    //do nothing
                }
            }
        }
        adapter.setData(list)
        if (viewModel.savedListState != null) {
            viewModel.savedListState = null
        }
    }

    /**
     * A Complete result refreshes the list so the purchase is reflected. Any other result shows
     * the payment connection error toast.
     */
    private fun launchPurchaseFlow() {
        BillingHelper.buyProduct(
            requireActivity(),
            object : BillingHelper.BillingOnCompleteListener {
                override fun onComplete(result: BillingData) {
                    when (result) {
                        is BillingData.Complete -> viewModel.refresh()
                        else -> Utils.showToast(
                            activity,
                            getString(R.string.payment_error_connect_toast),
                            Toast.LENGTH_LONG
                        )
                    }
                }
            }
        )
    }

    private fun initBackPressed() {
        // The callback is bound to the view lifecycle, so it goes away with the view. System back
        // follows the same goBack path as the toolbar arrow.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner
        ) {
            goBack()
        }
    }

    private fun goBack() {
        // Pops when the stored palette exists in the index and is shown in the list. Otherwise it
        // pops if the list has items, or else opens the color-type screen. isActivePaletteExists
        // is evaluated first and may rewrite the stored name, and the adapter check runs only when
        // it returns true.
        when {
            isActivePaletteExists() && isActivePaletteExistsInAdapter() -> {
                findNavController().popBackStack()
            }
            adapter.items.isNotEmpty() -> {
                // Uses the app's active season, not this screen's argument. For the custom season
                // the first listed palette is stored as active before leaving.
                if (myPaletteApp.activeSeasonId == "custom_palettes_type") {
                    reloadActivePaletteDataToFirstPaletteInList()
                }
                findNavController().popBackStack()
            }
            else -> {
                findNavController().navigate(
                    ChoosePaletteFragmentDirections.actionChoosePaletteFragmentToChooseColorTypeFragment()
                )
            }
        }
    }

    private fun openNewPaletteLink() {
        // Example: season "Warm Spring" gives "My Warm Spring". If custom palettes already hold
        // "My Warm Spring" and "My Warm Spring 2", the loop picks "My Warm Spring 3". The title is
        // passed as a query parameter of the page address.
        var paletteTitle = if (args.seasonId == "custom_palettes_type")
            "My Custom Palette" else "My ${args.seasonName}"
        // Append the first free number when the title is already taken
        if (viewModel.customPalettes.any { it.title == paletteTitle }) {
            for (i in 2 until Int.MAX_VALUE) {
                val newPaletteTitle = "$paletteTitle $i"
                if (viewModel.customPalettes.none { it.title == newPaletteTitle }) {
                    paletteTitle = newPaletteTitle
                    break
                }
            }
        }
        val intent = Intent(
            "android.intent.action.VIEW",
            Uri.parse("https://palettes.example/palette?v=1&c=&t=$paletteTitle")
        )
        // startActivity throws when no app can handle the view intent. That case is logged and
        // shown as a short error toast.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.showToast(requireActivity(), getString(R.string.error), Toast.LENGTH_SHORT)
        }
    }

    private fun reloadActivePaletteData(palettes: List<PaletteItem>) {
        // Matches by palette name against the app's active palette. When nothing matches, the
        // stored resource name becomes null, and the season fields are overwritten with this
        // screen's arguments in both cases.
        val data =
            palettes.firstOrNull { it.palette?.name == myPaletteApp.activePalette.name }
        preferencesDataStore.activePaletteResourceName = data?.palette?.resourceName
        preferencesDataStore.activeSeasonId = args.seasonId
        preferencesDataStore.activeSeasonName = args.seasonName
    }

    private fun reloadActivePaletteDataToFirstPaletteInList() {
        // The header has no palette; with no palette in the list the stored resource name becomes null.
        val data = adapter.items.firstOrNull { it.palette != null }
        preferencesDataStore.activePaletteResourceName = data?.palette?.resourceName
        preferencesDataStore.activeSeasonId = args.seasonId
        preferencesDataStore.activeSeasonName = args.seasonName
    }

    private fun isActivePaletteExistsInAdapter(): Boolean {
        // Compares against the app's active palette resource name, not the value stored in
        // preferences.
        return adapter.items.any { it.palette?.resourceName == myPaletteApp.activePalette.resourceName }
    }

    private fun isActivePaletteExists(): Boolean {
        // Migrate old season resource names to their current ones
        when (preferencesDataStore.activePaletteResourceName) {
            "spring" -> preferencesDataStore.activePaletteResourceName = "warm_spring"
            "summer" -> preferencesDataStore.activePaletteResourceName = "cool_summer"
            "autumn" -> preferencesDataStore.activePaletteResourceName = "warm_autumn"
            "winter" -> preferencesDataStore.activePaletteResourceName = "cool_winter"
        }
        // False when no name is stored or when the index does not know the name.
        return preferencesDataStore.activePaletteResourceName
            ?.let { PalettesIndex.isExistingPalette(it) } == true
    }
}
