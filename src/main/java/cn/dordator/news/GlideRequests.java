/*
 * Wraps Glide's RequestManager so that every request-building call returns the app's typed
 * GlideRequest and GlideRequests types. Each base-class entry point is overridden and forwards to
 * a public typed variant. That variant calls the base implementation and casts the result. The
 * casts hold because the base class builds its builders through as(), which this class overrides
 * to create GlideRequest instances. setRequestOptions also makes sure the stored default options
 * are always GlideOptions.
 */
package cn.dordator.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

@SuppressWarnings({"deprecation", "rawtypes"})
public class GlideRequests extends RequestManager {

    // The four collaborators go to RequestManager unchanged, which sets the inherited glide and
    // context fields used by buildRequest.
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                  @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // The library entry points below hand over to the typed variants so callers receive GlideRequest instances.

    @Override
    @NonNull
    public RequestManager applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // The typed variants call super rather than the overridden method; calling
        // this.applyDefaultRequestOptions from applyDefaults would recurse forever, and the same
        // holds for every pair below.
        return applyDefaults(options);
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> RequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every builder created by the base class comes through here, so this is the single place
        // where GlideRequest instances are constructed.
        return buildRequest(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Bitmap> asBitmap() {
        return asBitmapRequest();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> asDrawable() {
        return asDrawableRequest();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<File> asFile() {
        return asFileRequest();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<GifDrawable> asGif() {
        return asGifRequest();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<File> download(@Nullable Object model) {
        return downloadRequest(model);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<File> downloadOnly() {
        return downloadOnlyRequest();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        // Java picks a load overload by the argument's static type, so each typed model reaches
        // its own typed variant below.
        return loadBitmap(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return loadDrawable(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable Uri uri) {
        return loadUri(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable File file) {
        return loadFile(file);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable Object model) {
        // Catch-all for models whose static type matches no more specific overload.
        return loadObject(model);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable String string) {
        return loadString(string);
    }

    @Override
    @Deprecated
    @CheckResult
    public RequestBuilder<Drawable> load(@Nullable URL url) {
        return loadUrl(url);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable byte[] model) {
        return loadBytes(model);
    }

    @Override
    @NonNull
    public RequestManager setDefaultRequestOptions(@NonNull RequestOptions options) {
        return setDefaults(options);
    }

    @NonNull
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> buildRequest(
            @NonNull Class<ResourceType> resourceClass) {
        // Passing this ties the new request to this manager, so it follows the manager's lifecycle
        // and default options.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @NonNull
    public GlideRequests applyDefaults(@NonNull RequestOptions toApply) {
        // The cast holds because the base method returns the same manager instance, which is a
        // GlideRequests.
        return (GlideRequests) super.applyDefaultRequestOptions(toApply);
    }

    @NonNull
    public GlideRequests setDefaults(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Bitmap> asBitmapRequest() {
        // The base asBitmap builds through the overridden as(), so the object it returns is a
        // GlideRequest.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    public GlideRequest<GifDrawable> asGifRequest() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> asDrawableRequest() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadBitmap(@Nullable Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadDrawable(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadString(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadUri(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadFile(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadResourceId(
            @DrawableRes @RawRes @Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @Deprecated
    @CheckResult
    public GlideRequest<Drawable> loadUrl(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadBytes(@Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadObject(@Nullable Object model) {
        // A raw Object model takes the generic path, which can also cover the cases the typed
        // overloads handle.
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> downloadOnlyRequest() {
        // Like the other as* variants, the cast depends on the base method building through as().
        return (GlideRequest<File>) super.downloadOnly();
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> downloadRequest(@Nullable Object model) {
        // Unlike downloadOnly, this variant binds the model right away, so the caller gets a
        // request ready to run.
        return (GlideRequest<File>) super.download(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> asFileRequest() {
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options that are already GlideOptions are stored as they are, so no copy is made.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // A plain RequestOptions is copied into a fresh GlideOptions through apply. For
            // example, a RequestOptions with centerCrop becomes a GlideOptions with centerCrop, so
            // the stored defaults always have the generated options type.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
