/*
 * Maps the app's two data-bound layouts to their binding classes for the data binding runtime. A
 * static table turns each layout resource id into a small local code. getDataBinder checks the
 * root view's tag against the expected layout tag and builds the binding, and getLayoutId does the
 * reverse lookup from tag to resource id. Anything missing from the table yields null or 0.
 */
package com.melravan.delivery;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import binding.FragmentPrinterSettingBinding;
import binding.SplashScreenBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for an absent key, and
   * getDataBinder treats 0 as unmapped.
   */
  private static final int LAYOUT_ACTIVITYSPLASHSCREEN = 1;

  private static final int LAYOUT_FRAGMENTPRINTERSETTING = 2;

  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melravan.delivery.R.layout.activity_splash_screen, LAYOUT_ACTIVITYSPLASHSCREEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.melravan.delivery.R.layout.fragment_printer_setting, LAYOUT_FRAGMENTPRINTERSETTING);
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    // Lists the library's base adapters mapper as the single dependency mapper.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layout id gives 0, skips the whole block and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag must equal the generated layout tag, e.g. "layout/activity_splash_screen_0". A
      // missing tag fails here, and a different tag fails in the matching case.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYSPLASHSCREEN: {
          if ("layout/activity_splash_screen_0".equals(tag)) {
            Object[] bindings = new Object[3];
            // mapBindings fills three slots, but only slot 0, the root ConstraintLayout, is passed
            // to the binding.
            bindings = SplashScreenBinding.mapBindings(view, bindings.length);
            ProgressBar progressBar = (ProgressBar) bindings[2];
            ImageView imageView = (ImageView) bindings[1];
            ConstraintLayout layout = (ConstraintLayout) bindings[0];
            SplashScreenBinding splashBinding = new SplashScreenBinding(view, layout);
            // dirtyFlags is first set to -1 (all bits), the root's tag is cleared and the binding
            // is stored under the dataBinding id tag. Then, under the binding's own lock, the
            // flags drop to 1 and requestRebind schedules the first bind.
            splashBinding.dirtyFlags = -1L;
            splashBinding.rootLayout.setTag(null);
            view.setTag(com.melravan.delivery.R.id.dataBinding, splashBinding);
            synchronized (splashBinding) {
              splashBinding.dirtyFlags = 1L;
            }
            splashBinding.requestRebind();
            return splashBinding;
          }
          throw new IllegalArgumentException("The tag for activity_splash_screen is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPRINTERSETTING: {
          if ("layout/fragment_printer_setting_0".equals(tag)) {
            return new FragmentPrinterSettingBinding(view);
          }
          throw new IllegalArgumentException("The tag for fragment_printer_setting is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Neither layout has a merge root, so no binding spans several root views.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // This reverses the tag checks in getDataBinder; any other tag, null included, returns 0.
    if ("layout/activity_splash_screen_0".equals(tag)) {
      return com.melravan.delivery.R.layout.activity_splash_screen;
    }
    if ("layout/fragment_printer_setting_0".equals(tag)) {
      return com.melravan.delivery.R.layout.fragment_printer_setting;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // The app's layouts bind no variables: only BR._all (0) exists.
    return localId == 0 ? "_all" : null;
  }
}
