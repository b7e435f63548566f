package androidx.databinding;

/**
 * The mapper that an Android build generates for DataBindingUtil: it hands the app's layouts to
 * the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.melravan.delivery.DataBinderMapperImpl());
    }
}
