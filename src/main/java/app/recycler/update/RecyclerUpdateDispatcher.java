package app.recycler.update;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import viewsupport.HolderBounds;

/**
 * Applies adapter updates and position bookkeeping to the RecyclerView's layout manager, its
 * attached children and its view cache.
 */
public final class RecyclerUpdateDispatcher {
    public final RecyclerView recyclerView;

    public RecyclerUpdateDispatcher(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Command 1 maps to added, 2 to removed, 4 to updated and 8 to moved. Any other value is
     * ignored without error.
     */
    public void dispatchUpdate(AdapterUpdate update) {
        int type = update.cmd;
        RecyclerView recyclerView = this.recyclerView;
        switch (type) {
            case 1:
                recyclerView.mLayout.onItemsAdded(update.positionStart, update.itemCount);
                return;
            case 2:
                recyclerView.mLayout.onItemsRemoved(update.positionStart, update.itemCount);
                return;
            case 4:
                recyclerView.mLayout.onItemsUpdated(update.positionStart, update.itemCount);
                return;
            case 8:
                recyclerView.mLayout.onItemsMoved(update.positionStart, update.itemCount);
                return;
            default:
                return;
        }
    }

    /**
     * Scans unfiltered children so hidden views are seen too. Returns the non-removed holder at
     * the position, or null when there is none.
     */
    public ItemHolder findViewHolderForPosition(int position) {
        RecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.mChildHelper.getUnfilteredChildCount();
        ItemHolder found = null;
        for (int i = 0; i < childCount; i++) {
            ItemHolder holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.getUnfilteredChildAt(i));
            if (holder != null && !holder.isRemoved() && holder.position == position) {
                found = holder;
                // A match that is not hidden ends the search; a hidden one is kept as fallback.
                if (!((ArrayList) recyclerView.mChildHelper.hiddenViews).contains(holder.itemView)) {
                    break;
                }
            }
        }
        if (found == null) return null;
        // If the only match was a hidden view, the result is null rather than that holder.
        if (((ArrayList) recyclerView.mChildHelper.hiddenViews).contains(found.itemView)) return null;
        return found;
    }

    /**
     * Covers the half-open range [positionStart, positionStart + itemCount). For example, start 3
     * with count 2 marks positions 3 and 4; count 0 marks nothing.
     */
    public void markRangeChanged(int positionStart, int itemCount) {
        RecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.mChildHelper.getUnfilteredChildCount();
        int positionEnd = itemCount + positionStart;
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.mChildHelper.getUnfilteredChildAt(i);
            ItemHolder holder = RecyclerView.getChildViewHolderInt(child);
            if (holder != null && !holder.shouldIgnore()) {
                int holderPosition = holder.position;
                if (holderPosition >= positionStart && holderPosition < positionEnd) {
                    // Attached children get flags 2 and 1024 and dirty insets. Cached holders
                    // below get only flag 2 before being recycled.
                    holder.addFlags(2);
                    holder.addFlags(1024);
                    ((ItemLayoutParams) child.getLayoutParams()).insetsDirty = true;
                }
            }
        }
        ViewRecycler recycler = recyclerView.mRecycler;
        ArrayList cachedViews = recycler.cachedViews;
        // Walking from the end keeps the lower indices valid if recycling removes the entry at
        // index.
        for (int index = cachedViews.size() - 1; index >= 0; index--) {
            ItemHolder cached = (ItemHolder) cachedViews.get(index);
            if (cached != null) {
                int cachedPosition = cached.position;
                if (cachedPosition >= positionStart && cachedPosition < positionEnd) {
                    cached.addFlags(2);
                    recycler.recycleCachedViewAt(index);
                }
            }
        }
        // Set even when no holder fell in the range.
        recyclerView.mItemsChanged = true;
    }

    /**
     * Shifts every holder at or after positionStart by itemCount. For example, start 5 with count
     * 2 moves a holder at 7 to 9 and leaves one at 4 as it was.
     */
    public void offsetPositionsAfter(int positionStart, int itemCount) {
        RecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.mChildHelper.getUnfilteredChildCount();
        for (int i = 0; i < childCount; i++) {
            ItemHolder holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.getUnfilteredChildAt(i));
            // Ignored holders keep their position. structureChanged is set only when some attached
            // child actually shifted.
            if (holder != null && !holder.shouldIgnore() && holder.position >= positionStart) {
                holder.offsetPosition(itemCount, false);
                recyclerView.mState.structureChanged = true;
            }
        }
        ViewRecycler recycler = recyclerView.mRecycler;
        ArrayList cachedViews = recycler.cachedViews;
        int size = cachedViews.size();
        // Cached holders are shifted with true as the second argument, unlike attached children,
        // and are not checked with shouldIgnore.
        for (int index = 0; index < size; index++) {
            ItemHolder cached = (ItemHolder) cachedViews.get(index);
            if (cached != null && cached.position >= positionStart) {
                cached.offsetPosition(itemCount, true);
            }
        }
        // Layout is requested and the flag set even if nothing shifted.
        recyclerView.requestLayout();
        recyclerView.mItemsAddedOrRemoved = true;
    }

    /**
     * The holder at from jumps by to - from. Every other holder in [min, max] moves one step
     * toward the vacated slot. For example, from 2 to 5 gives 2→5, 3→2, 4→3 and 5→4.
     */
    public void movePositions(int from, int to) {
        RecyclerView recyclerView = this.recyclerView;
        int childCount = recyclerView.mChildHelper.getUnfilteredChildCount();
        // Moving toward a higher position closes the gap downward, so the step is -1; otherwise it
        // is +1.
        int step = from < to ? -1 : 1;
        int min = Math.min(from, to);
        int max = Math.max(from, to);
        // Unlike the other methods, ignored holders are not skipped here.
        for (int i = 0; i < childCount; i++) {
            ItemHolder holder = RecyclerView.getChildViewHolderInt(recyclerView.mChildHelper.getUnfilteredChildAt(i));
            if (holder != null) {
                int holderPosition = holder.position;
                if (holderPosition >= min && holderPosition <= max) {
                    if (holderPosition == from) {
                        holder.offsetPosition(to - from, false);
                    } else {
                        holder.offsetPosition(step, false);
                    }
                    recyclerView.mState.structureChanged = true;
                }
            }
        }
        ViewRecycler recycler = recyclerView.mRecycler;
        recycler.getClass();
        // Cached holders follow the same rule, with the same range and step as the attached
        // children.
        int cachedStep = from < to ? -1 : 1;
        int min2 = Math.min(from, to);
        int max2 = Math.max(from, to);
        ArrayList cachedViews = recycler.cachedViews;
        int size = cachedViews.size();
        for (int index = 0; index < size; index++) {
            ItemHolder cached = (ItemHolder) cachedViews.get(index);
            if (cached != null) {
                int cachedPosition = cached.position;
                if (cachedPosition >= min2 && cachedPosition <= max2) {
                    if (cachedPosition == from) {
                        cached.offsetPosition(to - from, false);
                    } else {
                        cached.offsetPosition(cachedStep, false);
                    }
                }
            }
        }
        recyclerView.requestLayout();
        recyclerView.mItemsAddedOrRemoved = true;
    }

    /**
     * postInfo must be non-null. With no pre-layout bounds or an unchanged top-left corner, the
     * view fades in; otherwise it moves from the old corner to the new one.
     */
    public void animateAppearance(ItemHolder holder, HolderBounds preInfo, HolderBounds postInfo) {
        RecyclerView recyclerView = this.recyclerView;
        recyclerView.getClass();
        // Kept out of recycling while the animation is pending.
        holder.setIsRecyclable(false);
        StandardItemAnimator animator = (StandardItemAnimator) recyclerView.mItemAnimator;
        animator.getClass();
        boolean move;
        if (preInfo == null || (preInfo.left == postInfo.left && preInfo.top == postInfo.top)) {
            // Appearing in place: fade in from transparent.
            animator.resetAnimation(holder);
            holder.itemView.setAlpha(0.0f);
            animator.pendingAdditions.add(holder);
            move = true;
        } else {
            move = animator.animateMove(holder, preInfo.left, preInfo.top, postInfo.left, postInfo.top);
        }

        // The runner is posted only when something was queued.
        if (move) {
            recyclerView.postAnimationRunner();
        }
    }

    /**
     * preInfo must be non-null. When postInfo is null, the view's current left and top are the end
     * point.
     */
    public void animateDisappearance(ItemHolder holder, HolderBounds preInfo, HolderBounds postInfo) {
        RecyclerView recyclerView = this.recyclerView;
        // Taken out of the scrap and registered as animating before any animation is queued.
        recyclerView.mRecycler.unscrapView(holder);
        recyclerView.addAnimatingView(holder);
        holder.setIsRecyclable(false);
        StandardItemAnimator animator = (StandardItemAnimator) recyclerView.mItemAnimator;
        animator.getClass();
        int oldLeft = preInfo.left;
        int oldTop = preInfo.top;
        View view = holder.itemView;
        int left = postInfo == null ? view.getLeft() : postInfo.left;
        int top = postInfo == null ? view.getTop() : postInfo.top;
        boolean move;
        // A removed holder always goes to the removal queue even if its position changed. Other
        // holders go there only when their corner is unchanged.
        if (holder.isRemoved() || (oldLeft == left && oldTop == top)) {
            animator.resetAnimation(holder);
            animator.pendingRemovals.add(holder);
            move = true;
        } else {
            // The view is placed at its end bounds, keeping its size, before the move from the old
            // corner is queued.
            view.layout(left, top, view.getWidth() + left, view.getHeight() + top);
            move = animator.animateMove(holder, oldLeft, oldTop, left, top);
        }

        if (move) {
            recyclerView.postAnimationRunner();
        }
    }

    /**
     * Stops any running animation on the child before removal. A null child skips that step, but
     * removal still runs.
     */
    public void removeChildAt(int index) {
        ViewGroup viewGroup = this.recyclerView;
        View childAt = viewGroup.getChildAt(index);
        if (childAt != null) {
            RecyclerView.getChildViewHolderInt(childAt);
            childAt.clearAnimation();
        }
        viewGroup.removeViewAt(index);
    }
}
