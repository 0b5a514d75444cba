/*
 * Shows a list of palette rows (header, footer, and standard or custom palettes, each locked or
 * unlocked) in a RecyclerView. Each palette row contains its own nested grid of color cells.
 * getItemViewType maps every PaletteItem subtype to an id, onCreateViewHolder turns that id back
 * into a holder, and onBindViewHolder casts the item at the same position to the matching subtype.
 * All nested grids share one view pool and one decorator instance. setData replaces the list and
 * sends DiffUtil-computed changes to the RecyclerView.
 */
package com.melbera.me.screens.choose_palette.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.melbera.me.R
import com.melbera.me.databinding.ItemPaletteChooseAnotherBinding
import com.melbera.me.databinding.ItemPaletteCustomLockedBinding
import com.melbera.me.databinding.ItemPaletteCustomUnlockedBinding
import com.melbera.me.databinding.ItemPaletteCutomHeaderBinding
import com.melbera.me.databinding.ItemPaletteStandardLockedBinding
import com.melbera.me.databinding.ItemPaletteStandardUnlockedBinding
import com.melbera.me.screens.choose_palette.model.PaletteItem

/**
 * Holds the rows in display order; the subtype at each position decides both its view type and the
 * cast made when binding. setData is the path that also notifies the RecyclerView of changes.
 */
class PaletteAdapter(var items: List<PaletteItem> = emptyList()) :
    RecyclerView.Adapter<PaletteAdapter.PaletteViewHolder>() {

    /**
     * A single pool shared by the inner color grids of every palette row, so swatch cell views
     * scrolled away from one row can be reused by another instead of each grid inflating its own.
     */
    private val viewPool = RecyclerView.RecycledViewPool()
    /**
     * One decorator instance is attached to every inner grid; the count check at bind time keeps
     * it from being added more than once to the same grid.
     */
    private val colorsItemDecorator: RecyclerView.ItemDecoration = PaletteColorItemDecorator()

    /**
     * Sealed so the when in onBindViewHolder can dispatch on the concrete holder; each subclass
     * narrows binding to its own layout's generated binding type.
     */
    sealed class PaletteViewHolder(open val binding: ViewBinding) :
        RecyclerView.ViewHolder(binding.root) {

        class PaletteStandardUnlockedViewHolder(override val binding: ItemPaletteStandardUnlockedBinding) :
            PaletteViewHolder(binding)

        class PaletteStandardLockedViewHolder(override val binding: ItemPaletteStandardLockedBinding) :
            PaletteViewHolder(binding)

        class PaletteCustomUnlockedViewHolder(override val binding: ItemPaletteCustomUnlockedBinding) :
            PaletteViewHolder(binding)

        class PaletteCustomLockedViewHolder(override val binding: ItemPaletteCustomLockedBinding) :
            PaletteViewHolder(binding)

        class PaletteHeaderViewHolder(override val binding: ItemPaletteCutomHeaderBinding) :
            PaletteViewHolder(binding)

        class PaletteFooterViewHolder(override val binding: ItemPaletteChooseAnotherBinding) :
            PaletteViewHolder(binding)
    }

    /**
     * The four palette card layouts get the shared pool on their inner grid right after inflation,
     * so it is set once per holder and stays through later rebinds; header and footer have no
     * inner grid.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaletteViewHolder {
        return when (viewType) {
            TYPE_STANDARD_UNLOCKED -> PaletteViewHolder.PaletteStandardUnlockedViewHolder(
                ItemPaletteStandardUnlockedBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
            ).also {
                it.binding.recyclerView.setRecycledViewPool(viewPool)
            }
            TYPE_STANDARD_LOCKED -> PaletteViewHolder.PaletteStandardLockedViewHolder(
                ItemPaletteStandardLockedBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
            ).also {
                it.binding.recyclerView.setRecycledViewPool(viewPool)
            }
            TYPE_CUSTOM_UNLOCKED -> PaletteViewHolder.PaletteCustomUnlockedViewHolder(
                ItemPaletteCustomUnlockedBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
            ).also {
                it.binding.recyclerView.setRecycledViewPool(viewPool)
            }
            TYPE_CUSTOM_LOCKED -> PaletteViewHolder.PaletteCustomLockedViewHolder(
                ItemPaletteCustomLockedBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
            ).also {
                it.binding.recyclerView.setRecycledViewPool(viewPool)
            }
            // TYPE_FOOTER, and any id not matched above, falls to the footer branch below.
            TYPE_HEADER -> PaletteViewHolder.PaletteHeaderViewHolder(
                ItemPaletteCutomHeaderBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
            )
            else -> PaletteViewHolder.PaletteFooterViewHolder(
                ItemPaletteChooseAnotherBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
            )
        }
    }

    /**
     * Works only while getItemViewType and onCreateViewHolder keep the same pairing of subtype and
     * holder; otherwise the cast of items[position] throws ClassCastException.
     */
    override fun onBindViewHolder(holder: PaletteViewHolder, position: Int) {
        when (holder) {
            is PaletteViewHolder.PaletteStandardUnlockedViewHolder -> {
                val binding = holder.binding
                val item = items[position] as PaletteItem.PaletteStandardItemUnlocked
                // Only the color int of each swatch is passed to the inner adapter.
                val swatches = item.palette.swatches.map { it.color }
                binding.title.text = item.palette.name
                // Standard descriptions are parsed as HTML in legacy mode, so markup in the string
                // shows as styled text.
                binding.description.text = HtmlCompat.fromHtml(item.paletteDescription, HtmlCompat.FROM_HTML_MODE_LEGACY)
                with(binding.recyclerView) {
                    // Nine spans per row, so 12 swatches fill one full row of nine and a second
                    // row of three. A new layout manager and color adapter are set on every bind,
                    // so a recycled holder never shows the previous palette's colors.
                    layoutManager = GridLayoutManager(binding.root.context, 9)
                    adapter = PaletteColorAdapter(swatches)
                    // Holders are rebound many times, and RecyclerView adds up the offsets of
                    // every decoration; without this check the same decorator would be added again
                    // on each bind and the spacing would grow.
                    if (itemDecorationCount == 0) {
                        addItemDecoration(colorsItemDecorator)
                    }
                }
                binding.clickArea.setOnClickListener {
                    // Unlocked cards pass the palette to the callback, while the locked cards call
                    // theirs with no argument.
                    item.onClick.invoke(item.palette)
                }
            }
            is PaletteViewHolder.PaletteStandardLockedViewHolder -> {
                val binding = holder.binding
                val item = items[position] as PaletteItem.PaletteStandardItemLocked
                val swatches = item.palette.swatches.map { it.color }
                binding.title.text = item.palette.name
                binding.description.text = HtmlCompat.fromHtml(item.paletteDescription, HtmlCompat.FROM_HTML_MODE_LEGACY)

                with(binding.recyclerView) {
                    layoutManager = GridLayoutManager(binding.root.context, 9)
                    adapter = PaletteColorAdapter(swatches)
                    if (itemDecorationCount == 0) {
                        addItemDecoration(colorsItemDecorator)
                    }
                }
                binding.clickArea.setOnClickListener {
                    item.onClick.invoke()
                }
            }
            is PaletteViewHolder.PaletteCustomUnlockedViewHolder -> {
                val binding = holder.binding
                val item = items[position] as PaletteItem.PaletteItemCustomUnlocked
                val swatches = item.palette.swatches.map { it.color }
                binding.title.text = item.palette.name
                // Custom descriptions are plain text. A blank one (empty or whitespace only) is
                // hidden with GONE so it takes no space. VISIBLE is set back explicitly because a
                // recycled holder may have been hidden before.
                if (item.paletteDescription.isNotBlank()) {
                    binding.description.text = item.paletteDescription
                    binding.description.visibility = View.VISIBLE
                } else {
                    binding.description.visibility = View.GONE
                }

                with(binding.recyclerView) {
                    layoutManager = GridLayoutManager(binding.root.context, 9)
                    adapter = PaletteColorAdapter(swatches)
                    if (itemDecorationCount == 0) {
                        addItemDecoration(colorsItemDecorator)
                    }
                }
                binding.clickArea.setOnClickListener {
                    item.onClick.invoke(item.palette)
                }
            }
            is PaletteViewHolder.PaletteCustomLockedViewHolder -> {
                val binding = holder.binding
                val item = items[position] as PaletteItem.PaletteItemCustomLocked
                val swatches = item.palette.swatches.map { it.color }
                binding.title.text = item.palette.name
                if (item.paletteDescription.isNotBlank()) {
                    binding.description.text = item.paletteDescription
                    binding.description.visibility = View.VISIBLE
                } else {
                    binding.description.visibility = View.GONE
                }
                with(binding.recyclerView) {
                    layoutManager = GridLayoutManager(binding.root.context, 9)
                    adapter = PaletteColorAdapter(swatches)
                    if (itemDecorationCount == 0) {
                        addItemDecoration(colorsItemDecorator)
                    }
                }

                binding.clickArea.setOnClickListener {
                    item.onClick.invoke()
                }
            }
            is PaletteViewHolder.PaletteHeaderViewHolder -> {
                val binding = holder.binding
                // The header binds only its click handler and has no data to fill.
                val item = items[position] as PaletteItem.PaletteItemHeader
                binding.clickArea.setOnClickListener {
                    item.onClick.invoke()
                }
            }
            is PaletteViewHolder.PaletteFooterViewHolder -> {
                val binding = holder.binding
                val item = items[position] as PaletteItem.PaletteItemFooter
                // The season name fills the placeholder in the string resource.
                binding.title.text = binding.root.context.getString(R.string.palette_bottom_item_title, item.seasonName)
                binding.btnChoose.setOnClickListener {
                    item.onClick.invoke()
                }
            }
        }
    }

    override fun getItemCount() = items.size

    /**
     * This when has no else, so the compiler requires every PaletteItem subtype to be matched. A
     * new subtype needs a branch here, a constant below, and branches in both holder methods.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is PaletteItem.PaletteStandardItemUnlocked -> TYPE_STANDARD_UNLOCKED
        is PaletteItem.PaletteStandardItemLocked -> TYPE_STANDARD_LOCKED
        is PaletteItem.PaletteItemCustomUnlocked -> TYPE_CUSTOM_UNLOCKED
        is PaletteItem.PaletteItemCustomLocked -> TYPE_CUSTOM_LOCKED
        is PaletteItem.PaletteItemHeader -> TYPE_HEADER
        is PaletteItem.PaletteItemFooter -> TYPE_FOOTER
    }

    /**
     * PaletteDiffUtilCallback compares the old and new lists before the swap, and calculateDiff
     * runs on the calling thread. items must be replaced before dispatchUpdatesTo, because the
     * RecyclerView reads the count and binds positions from items while it handles the dispatched
     * changes.
     */
    fun setData(data: List<PaletteItem>) {
        val diff = DiffUtil.calculateDiff(PaletteDiffUtilCallback(this.items, data))
        this.items = data
        diff.dispatchUpdatesTo(this)
    }

    /**
     * View type ids only need to be distinct; getItemViewType and onCreateViewHolder must agree on
     * them.
     */
    companion object {
        private const val TYPE_STANDARD_UNLOCKED = 0
        private const val TYPE_STANDARD_LOCKED = 1
        private const val TYPE_CUSTOM_UNLOCKED = 2
        private const val TYPE_CUSTOM_LOCKED = 3
        private const val TYPE_HEADER = 4
        private const val TYPE_FOOTER = 5
    }
}
