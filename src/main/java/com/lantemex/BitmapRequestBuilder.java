/*
 * Configures a load that decodes to a Bitmap and may transcode it to TranscodeType. Most settings
 * pass straight to the superclass. Decoding is handled here: the builder keeps a stream decoder
 * and a file-descriptor decoder built from the loader's bitmap pool and decode format. Whenever
 * one of them, the format or the disk cache strategy changes, it recombines both into a new
 * ImageVideoBitmapDecoder as the source decoder. The typed methods must call super.withX; calling
 * withX would re-enter this class's override and recurse.
 */
package com.lantemex;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.image.loader.load.DecodeFormat;
import com.image.loader.load.Encoder;
import com.image.loader.load.ResourceDecoder;
import com.image.loader.load.ResourceTransformation;
import com.image.loader.load.SourceProvider;
import com.image.loader.load.Transformation;
import com.image.loader.load.engine.CacheEncoder;
import com.image.loader.load.engine.pool.BitmapPool;
import com.image.loader.load.model.ImageVideoWrapper;
import com.image.loader.load.resource.UnitTransformation;
import com.image.loader.load.resource.bitmap.BitmapTransformation;
import com.image.loader.load.resource.bitmap.DiskCacheStrategy;
import com.image.loader.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.image.loader.load.resource.bitmap.ImageVideoBitmapDecoder;
import com.image.loader.load.resource.bitmap.StreamBitmapDecoder;
import com.image.loader.load.resource.bitmap.VideoBitmapDecoder;
import com.image.loader.load.resource.file.FileToStreamDecoder;
import com.image.loader.load.resource.transcode.ResourceTranscoder;
import com.image.loader.provider.LoadProvider;
import com.image.loader.request.RequestListener;
import com.image.loader.request.animation.ViewAnimation;
import com.image.loader.request.target.Target;

import java.io.File;
import java.io.InputStream;

/**
 * Request builder for loads that decode to a {@link Bitmap}. The methods returning the base
 * builder type delegate to their counterparts returning this type.
 */
public class BitmapRequestBuilder<ModelType, TranscodeType> extends GenericRequestBuilder<ModelType,
    ImageVideoWrapper, Bitmap, TranscodeType> implements RequestOptions {
  /**
   * Taken from the image loader once; every decoder rebuilt by this builder reuses it.
   */
  private final BitmapPool bitmapPool;
  private DecodeFormat decodeFormat;
  private ResourceDecoder<InputStream, Bitmap> streamDecoder;
  private ResourceDecoder<ParcelFileDescriptor, Bitmap> fileDescriptorDecoder;
  /**
   * Changed only by loadSourceOnly and loadResultOnly, and read whenever setDecodeFormat rebuilds
   * the stream and cache decoders.
   */
  private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.ALL;

  /**
   * The decoders built here do not yet take the disk cache strategy into account. They are
   * registered as the source decoder only when setDiskCacheStrategy, setDecodeFormat,
   * setStreamDecoder or setFileDescriptorDecoder runs.
   */
  BitmapRequestBuilder(LoadProvider<ModelType, ImageVideoWrapper, Bitmap, TranscodeType> loadProvider, Class<TranscodeType> transcodeClass, GenericRequestBuilder<ModelType, ?, ?, ?> other) {
    super(loadProvider, transcodeClass, other);
    bitmapPool = other.imageLoader.getBitmapPool();
    decodeFormat = other.imageLoader.getDecodeFormat();
    streamDecoder = new StreamBitmapDecoder(bitmapPool, decodeFormat);
    fileDescriptorDecoder = new FileDescriptorBitmapDecoder(bitmapPool, decodeFormat);
  }

  /**
   * Only the stream decoder is rebuilt with the strategy. The file-descriptor decoder and the
   * cache decoder are kept, and a custom stream decoder from setStreamDecoder is replaced.
   */
  private BitmapRequestBuilder<ModelType, TranscodeType> setDiskCacheStrategy(DiskCacheStrategy strategy) {
    diskCacheStrategy = strategy;
    streamDecoder = new StreamBitmapDecoder(strategy, bitmapPool, decodeFormat);
    super.withSourceDecoder(new ImageVideoBitmapDecoder(streamDecoder, fileDescriptorDecoder));
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> sizeMultiplier(float sizeMultiplier) {
    super.withSizeMultiplier(sizeMultiplier);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> placeholderId(int resourceId) {
    super.withPlaceholderId(resourceId);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> overrideSize(int width, int height) {
    super.withOverrideSize(width, height);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> placeholder(Drawable drawable) {
    super.withPlaceholder(drawable);
    return this;
  }

  @Deprecated
  public BitmapRequestBuilder<ModelType, TranscodeType> animate(Animation animation) {
    super.withAnimation(animation);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> thumbnail(BitmapRequestBuilder<?,
      TranscodeType> other) {
    super.withThumbnail(other);
    return this;
  }

  /**
   * Rebuilds both decoders and the cache decoder with the new format and the current strategy,
   * discarding decoders set through setStreamDecoder or setFileDescriptorDecoder. The cache
   * decoder keeps the strategy current at this call, so calling loadSourceOnly afterwards updates
   * the stream decoder but not the cache decoder.
   */
  public BitmapRequestBuilder<ModelType, TranscodeType> setDecodeFormat(DecodeFormat decodeFormat) {
    this.decodeFormat = decodeFormat;
    streamDecoder = new StreamBitmapDecoder(diskCacheStrategy, bitmapPool, decodeFormat);
    fileDescriptorDecoder = new FileDescriptorBitmapDecoder(new VideoBitmapDecoder(), bitmapPool, decodeFormat);

    super.withCacheDecoder(new FileToStreamDecoder(
        new StreamBitmapDecoder(diskCacheStrategy, bitmapPool, decodeFormat)));

    // Make sure we also replace any old decoders we may have used.
    super.withSourceDecoder(new ImageVideoBitmapDecoder(streamDecoder, fileDescriptorDecoder));
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setCacheEncoder(CacheEncoder cacheEncoder) {
    super.withCacheEncoder(cacheEncoder);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setSourceEncoder(Encoder<ImageVideoWrapper> sourceEncoder) {
    super.withSourceEncoder(sourceEncoder);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setSourceProvider(SourceProvider sourceProvider) {
    super.withSourceProvider(sourceProvider);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setTranscoder(ResourceTranscoder<Bitmap, TranscodeType> bitmapTranscoder) {
    super.withTranscoder(bitmapTranscoder);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setSourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> sourceDecoder) {
    super.withSourceDecoder(sourceDecoder);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setTransformation(Transformation<Bitmap> transformation) {
    super.withTransformation(transformation);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> thumbnail(GenericRequestBuilder<?, ?, ?, TranscodeType> thumbnailRequest) {
    super.withThumbnail(thumbnailRequest);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setAnimationFactory(ViewAnimation.AnimationFactory animationFactory) {
    super.withAnimationFactory(animationFactory);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setRequestListener(RequestListener<? super ModelType, TranscodeType> requestListener) {
    super.withRequestListener(requestListener);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setPriority(Priority priority) {
    super.withPriority(priority);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> load(ModelType model) {
    super.withModel(model);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> setSkipMemoryCache(boolean skip) {
    super.withSkipMemoryCache(skip);
    return this;
  }

  /**
   * Both transform and transformWith hand their arrays to the same superclass method.
   */
  public BitmapRequestBuilder<ModelType, TranscodeType> transform(BitmapTransformation... transformations) {
    super.withTransformations(transformations);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> transformWith(ResourceTransformation<Bitmap>... transformations) {
    super.withTransformations(transformations);
    return this;
  }

  /**
   * Goes through centerCrop, so it ends up calling transform with the loader's center-crop
   * transformation.
   */
  @Override
  public GenericRequestBuilder withCenterCrop() {
    return centerCrop();
  }

  @Override
  public Target<TranscodeType> into(ImageView view) {
    return super.into(view);
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> thumbnail(float sizeMultiplier) {
    super.withThumbnail(sizeMultiplier);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> errorId(int resourceId) {
    super.withErrorId(resourceId);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> error(Drawable drawable) {
    super.withError(drawable);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> cacheDecoder(ResourceDecoder<File, Bitmap> cacheDecoder) {
    super.withCacheDecoder(cacheDecoder);
    return this;
  }

  @Override
  public GenericRequestBuilder withFitCenter() {
    return fitCenter();
  }

  @Override
  public GenericRequestBuilder withOverrideSize(int width, int height) {
    return overrideSize(width, height);
  }

  @Override
  public GenericRequestBuilder withAnimation(Animation animation) {
    return animate(animation);
  }

  @Override
  public GenericRequestBuilder withCacheEncoder(CacheEncoder cacheEncoder) {
    return setCacheEncoder(cacheEncoder);
  }

  @Override
  public GenericRequestBuilder withSourceEncoder(Encoder sourceEncoder) {
    return setSourceEncoder(sourceEncoder);
  }

  @Override
  public GenericRequestBuilder withSourceProvider(SourceProvider sourceProvider) {
    return setSourceProvider(sourceProvider);
  }

  @Override
  public GenericRequestBuilder withTranscoder(ResourceTranscoder transcoder) {
    return setTranscoder(transcoder);
  }

  @Override
  public GenericRequestBuilder withTransformation(Transformation transformation) {
    return setTransformation(transformation);
  }

  @Override
  public GenericRequestBuilder withThumbnail(GenericRequestBuilder thumbnailRequest) {
    return thumbnail(thumbnailRequest);
  }

  @Override
  public GenericRequestBuilder withAnimationFactory(ViewAnimation.AnimationFactory animationFactory) {
    return setAnimationFactory(animationFactory);
  }

  @Override
  public GenericRequestBuilder withRequestListener(RequestListener requestListener) {
    return setRequestListener(requestListener);
  }

  @Override
  public GenericRequestBuilder withPriority(Priority priority) {
    return setPriority(priority);
  }

  @Override
  public GenericRequestBuilder withModel(Object model) {
    // Unchecked cast: a model of the wrong type is not caught here and surfaces later when the
    // load uses it.
    return load((ModelType) model);
  }

  @Override
  public GenericRequestBuilder withSkipMemoryCache(boolean skip) {
    return setSkipMemoryCache(skip);
  }

  @Override
  public GenericRequestBuilder withTransformations(ResourceTransformation[] transformations) {
    return transformWith(transformations);
  }

  /**
   * Replaces any crop or other transformation by the unit one; the disk cache strategy and the
   * decoders stay as they are.
   */
  public BitmapRequestBuilder<ModelType, TranscodeType> dontTransform() {
    return setTransformation(UnitTransformation.<Bitmap>get());
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> fallbackId(int resourceId) {
    super.withFallbackId(resourceId);
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> fallback(Drawable drawable) {
    super.withFallback(drawable);
    return this;
  }

  /**
   * Keeps the current file-descriptor decoder, so both kinds of input still decode. A later
   * setDecodeFormat overwrites this decoder.
   */
  public BitmapRequestBuilder<ModelType, TranscodeType> setStreamDecoder(ResourceDecoder<InputStream, Bitmap> stream) {
    this.streamDecoder = stream;
    super.withSourceDecoder(new ImageVideoBitmapDecoder(stream, fileDescriptorDecoder));
    return this;
  }

  @Override
  public GenericRequestBuilder withThumbnail(float sizeMultiplier) {
    return thumbnail(sizeMultiplier);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // clone, clone2 and copy all end in super.copy().
    return clone2();
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> loadSourceOnly() {
    // Rebuilds only the stream decoder with the SOURCE strategy, as described at
    // setDiskCacheStrategy.
    return setDiskCacheStrategy(DiskCacheStrategy.SOURCE);
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> animate(int animationId) {
    super.withAnimationId(animationId);
    return this;
  }

  /**
   * Keeps the current stream decoder. A later setDecodeFormat overwrites this decoder.
   */
  public BitmapRequestBuilder<ModelType, TranscodeType> setFileDescriptorDecoder(ResourceDecoder<ParcelFileDescriptor, Bitmap> fileDescriptor) {
    this.fileDescriptorDecoder = fileDescriptor;
    super.withSourceDecoder(new ImageVideoBitmapDecoder(streamDecoder, fileDescriptor));
    return this;
  }

  @Override
  public GenericRequestBuilder withSizeMultiplier(float sizeMultiplier) {
    return sizeMultiplier(sizeMultiplier);
  }

  @Override
  public GenericRequestBuilder withFallback(Drawable drawable) {
    return fallback(drawable);
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> loadResultOnly() {
    return setDiskCacheStrategy(DiskCacheStrategy.RESULT);
  }

  @Override
  public GenericRequestBuilder withAnimationId(int animationId) {
    return animate(animationId);
  }

  @Override
  public GenericRequestBuilder withError(Drawable drawable) {
    return error(drawable);
  }

  @Override
  public GenericRequestBuilder withCacheDecoder(ResourceDecoder cacheDecoder) {
    return cacheDecoder(cacheDecoder);
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> fitCenter() {
    // Passes a one-element array holding the loader's fit-center transformation to transform.
    return transform(new BitmapTransformation[]{imageLoader.getBitmapFitCenter()});
  }

  @Override
  public GenericRequestBuilder withFallbackId(int resourceId) {
    return fallbackId(resourceId);
  }

  @Override
  public GenericRequestBuilder withPlaceholder(Drawable drawable) {
    return placeholder(drawable);
  }

  @Override
  public GenericRequestBuilder withSourceDecoder(ResourceDecoder sourceDecoder) {
    return setSourceDecoder(sourceDecoder);
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> centerCrop() {
    // Passes a one-element array holding the loader's center-crop transformation to transform.
    return transform(new BitmapTransformation[]{imageLoader.getBitmapCenterCrop()});
  }

  @Override
  public GenericRequestBuilder withErrorId(int resourceId) {
    return errorId(resourceId);
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> dontAnimate() {
    super.withoutAnimation();
    return this;
  }

  @Override
  public GenericRequestBuilder withPlaceholderId(int resourceId) {
    return placeholderId(resourceId);
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> dontTransformCache() {
    super.withoutTransformCache();
    return this;
  }

  public BitmapRequestBuilder<ModelType, TranscodeType> clone2() {
    // The cast relies on super.copy() returning an object of this builder's runtime class.
    return (BitmapRequestBuilder) super.copy();
  }

  @Override
  void applyCenterCrop() {
    centerCrop();
  }

  @Override
  void applyFitCenter() {
    fitCenter();
  }

  @Override
  public GenericRequestBuilder copy() {
    return clone2();
  }

  @Override
  public GenericRequestBuilder withoutAnimation() {
    return dontAnimate();
  }

  @Override
  public GenericRequestBuilder withoutTransformCache() {
    return dontTransformCache();
  }
}
