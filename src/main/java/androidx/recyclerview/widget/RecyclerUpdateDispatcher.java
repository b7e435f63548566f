/*
 * Applies adapter changes to a single RecyclerView and reads fields such as mLayout, mChildHelper
 * and mRecycler directly. It forwards update operations to the layout manager, finds and renumbers
 * view holders, starts appear and disappear animations, and removes children. The position methods
 * work in two passes. The first pass covers all attached children through the unfiltered count, so
 * hidden children count too. The second pass covers the holders in the recycler's view cache.
 * Afterwards the methods set state flags or request a layout, so the next layout pass sees the
 * change.
 */
package androidx.recyclerview.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class RecyclerUpdateDispatcher {
    /**
     * Every method reads and changes this RecyclerView; it is set once in the constructor.
     */
    public final RecyclerView recyclerView;

    public RecyclerUpdateDispatcher(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Each command goes to the layout manager's matching callback. Any other value is
     * ignored without error.
     */
    public void dispatchUpdate(AdapterHelper.UpdateOp update) {
        int type = update.cmd;
        RecyclerView recyclerView = this.recyclerView;
        switch (type) {
            case AdapterHelper.UpdateOp.ADD:
                recyclerView.mLayout.onItemsAdded(recyclerView, update.positionStart, update.itemCount);
                return;
            case AdapterHelper.UpdateOp.REMOVE:
                recyclerView.mLayout.onItemsRemoved(recyclerView, update.positionStart, update.itemCount);
                return;
            case AdapterHelper.UpdateOp.UPDATE:
                recyclerView.mLayout.onItemsUpdated(recyclerView, update.positionStart, update.itemCount);
                return;
            case AdapterHelper.UpdateOp.MOVE:
                // The layout manager's onItemsMoved takes from, to and an item count. Here the
                // op's itemCount fills the destination slot, and the count is always one.
                recyclerView.mLayout.onItemsMoved(recyclerView, update.positionStart, update.itemCount, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Scans every attached child, hidden ones included, for a holder that is not removed and whose
     * mPosition equals position. The first visible match is returned at once. If only hidden
     * children match, the last hidden match seen is returned, and null comes back when nothing
     * matches. Example: hidden child at index 1 and visible child at index 2, both at position 5,
     * returns the holder at index 2.
     */
    public RecyclerView.ViewHolder findViewHolderForPosition(int position) {
        RecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.mChildHelper.getUnfilteredChildCount();
        RecyclerView.ViewHolder found = null;
        for (int i = 0; i < childCount; i++) {
            RecyclerView.ViewHolder holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.getUnfilteredChildAt(i));
            if (holder != null && !holder.isRemoved() && holder.mPosition == position) {
                found = holder;
                // A match that is not hidden ends the search; a hidden one is kept as fallback.
                if (!recyclerView.mChildHelper.mHiddenViews.contains(holder.itemView)) {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Flags holders whose position lies in the half-open range [positionStart, positionStart +
     * itemCount). Example: start 3 and count 2 touch positions 3 and 4 only. Attached holders that
     * should be ignored are skipped; cached holders are not checked for that.
     */
    public void markRangeChanged(int positionStart, int itemCount) {
        RecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.mChildHelper.getUnfilteredChildCount();
        int positionEnd = itemCount + positionStart;
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.mChildHelper.getUnfilteredChildAt(i);
            RecyclerView.ViewHolder holder = RecyclerView.getChildViewHolderInt(child);
            if (holder != null && !holder.shouldIgnore()) {
                int holderPosition = holder.mPosition;
                if (holderPosition >= positionStart && holderPosition < positionEnd) {
                    // Attached children get FLAG_UPDATE, FLAG_ADAPTER_FULLUPDATE and dirty insets.
                    // Cached holders below get only FLAG_UPDATE before being recycled.
                    holder.addFlags(RecyclerView.ViewHolder.FLAG_UPDATE);
                    holder.addFlags(RecyclerView.ViewHolder.FLAG_ADAPTER_FULLUPDATE);
                    ((RecyclerView.LayoutParams) child.getLayoutParams()).mInsetsDirty = true;
                }
            }
        }
        RecyclerView.Recycler recycler = recyclerView.mRecycler;
        ArrayList cachedViews = recycler.mCachedViews;
        // The cache is walked from the end because recycleCachedViewAt takes the entry at index
        // out of the list. That shifts later entries down, and going backward leaves the indexes
        // still to visit unchanged.
        for (int index = cachedViews.size() - 1; index >= 0; index--) {
            RecyclerView.ViewHolder cached = (RecyclerView.ViewHolder) cachedViews.get(index);
            if (cached != null) {
                int cachedPosition = cached.mPosition;
                if (cachedPosition >= positionStart && cachedPosition < positionEnd) {
                    cached.addFlags(RecyclerView.ViewHolder.FLAG_UPDATE);
                    recycler.recycleCachedViewAt(index);
                }
            }
        }
        // Set even when no holder fell in the range.
        recyclerView.mItemsChanged = true;
    }

    /**
     * Shifts every holder at or after positionStart by itemCount; a negative itemCount shifts them
     * down. Example: positionStart 4 and itemCount 2 move a holder at 4 to 6 and leave one at 3
     * alone.
     */
    public void offsetPositionsAfter(int positionStart, int itemCount) {
        RecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.mChildHelper.getUnfilteredChildCount();
        for (int i = 0; i < childCount; i++) {
            RecyclerView.ViewHolder holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.getUnfilteredChildAt(i));
            if (holder != null && !holder.shouldIgnore() && holder.mPosition >= positionStart) {
                // The second argument is false here but true for the cached holders below.
                holder.offsetPosition(itemCount, false);
                // mStructureChanged is set only when at least one attached holder was shifted.
                recyclerView.mState.mStructureChanged = true;
            }
        }
        RecyclerView.Recycler recycler = recyclerView.mRecycler;
        ArrayList cachedViews = recycler.mCachedViews;
        int size = cachedViews.size();
        for (int index = 0; index < size; index++) {
            RecyclerView.ViewHolder cached = (RecyclerView.ViewHolder) cachedViews.get(index);
            if (cached != null && cached.mPosition >= positionStart) {
                cached.offsetPosition(itemCount, true);
            }
        }
        // A layout is requested and the added-or-removed flag is set whether or not any holder was
        // shifted.
        recyclerView.requestLayout();
        recyclerView.mItemsAddedOrRemoved = true;
    }

    /**
     * Renumbers holders for one item moved from from to to. The moved holder jumps by to - from,
     * and every other holder in [min, max] steps one place toward the gap it left. Example: from 2
     * to 5 gives step -1, so 2 becomes 5 and 3, 4, 5 become 2, 3, 4. From 5 to 2 gives step 1, so
     * 5 becomes 2 and 2, 3, 4 become 3, 4, 5.
     */
    public void movePositions(int from, int to) {
        RecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.mChildHelper.getUnfilteredChildCount();
        int step = from < to ? -1 : 1;
        int min = Math.min(from, to);
        int max = Math.max(from, to);
        for (int i = 0; i < childCount; i++) {
            RecyclerView.ViewHolder holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.getUnfilteredChildAt(i));
            if (holder != null) {
                int holderPosition = holder.mPosition;
                if (holderPosition >= min && holderPosition <= max) {
                    if (holderPosition == from) {
                        holder.offsetPosition(to - from, false);
                    } else {
                        holder.offsetPosition(step, false);
                    }
                    recyclerView.mState.mStructureChanged = true;
                }
            }
        }
        // Cached holders are renumbered the same way but do not set mStructureChanged.
        RecyclerView.Recycler recycler = recyclerView.mRecycler;
        ArrayList cachedViews = recycler.mCachedViews;
        int size = cachedViews.size();
        for (int index = 0; index < size; index++) {
            RecyclerView.ViewHolder cached = (RecyclerView.ViewHolder) cachedViews.get(index);
            if (cached != null) {
                int cachedPosition = cached.mPosition;
                if (cachedPosition >= min && cachedPosition <= max) {
                    if (cachedPosition == from) {
                        cached.offsetPosition(to - from, false);
                    } else {
                        cached.offsetPosition(step, false);
                    }
                }
            }
        }
        recyclerView.requestLayout();
        recyclerView.mItemsAddedOrRemoved = true;
    }

    /**
     * The holder is kept from recycling, then animated from preInfo's top-left corner to
     * postInfo's, or added when there is no earlier position or the corner is unchanged. The item
     * animator must be a DefaultItemAnimator for the cast to succeed, and postInfo must be
     * non-null.
     */
    public void animateAppearance(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        RecyclerView recyclerView = this.recyclerView;
        holder.setIsRecyclable(false);
        DefaultItemAnimator animator = (DefaultItemAnimator) recyclerView.mItemAnimator;
        boolean move;
        if (preInfo == null || (preInfo.left == postInfo.left && preInfo.top == postInfo.top)) {
            // Appearing in place: fade in from transparent.
            move = animator.animateAdd(holder);
        } else {
            move = animator.animateMove(holder, preInfo.left, preInfo.top, postInfo.left, postInfo.top);
        }

        // The animation runner is posted only when the animator reports that it queued work.
        if (move) {
            recyclerView.postAnimationRunner();
        }
    }

    public void animateDisappearance(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
        // Unscrapped, registered as animating and kept from recycling, then queued for removal
        // (a removed holder, or one whose corner is unchanged) or for a move to its end bounds.
        this.recyclerView.animateDisappearance(holder, preInfo, postInfo);
    }

    /**
     * Clears any view animation on the child before removing it. When index has no child, the
     * clear is skipped and removeViewAt still runs.
     */
    public void removeChildAt(int index) {
        ViewGroup viewGroup = this.recyclerView;
        View childAt = viewGroup.getChildAt(index);
        if (childAt != null) {
            childAt.clearAnimation();
        }
        viewGroup.removeViewAt(index);
    }
}
