package com.lantemex;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.image.loader.load.model.ImageVideoModelLoader;
import com.image.loader.load.model.ImageVideoWrapper;
import com.image.loader.load.model.ModelLoader;
import com.image.loader.load.resource.transcode.BitmapBytesTranscoder;
import com.image.loader.load.resource.transcode.ResourceTranscoder;
import com.image.loader.provider.DataLoadProvider;
import com.image.loader.provider.FixedLoadProvider;

import java.io.InputStream;

/**
 * Builder for {@link Bitmap} loads that can also transcode the decoded Bitmap to other types.
 *
 * @param <ModelType> The type of model representing the resource.
 */
public class BitmapTypeBuilder<ModelType>
    extends BitmapRequestBuilder<ModelType, Bitmap> {
  /**
   * Kept so transcodeTo can build a new provider from the same model loaders.
   */
  private final ModelLoader<ModelType, InputStream> streamModelLoader;
  private final ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorModelLoader;
  private final ImageLoader loader;
  private final RequestManager.RequestTracker requestTracker;

  /**
   * The constructor does not register this builder with requestTracker; only builders returned by
   * transcodeTo are tracked here.
   */
  BitmapTypeBuilder(GenericRequestBuilder<ModelType, ?, ?, ?> other,
                    ModelLoader<ModelType, InputStream> streamModelLoader,
                    ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorModelLoader,
                    RequestManager.RequestTracker requestTracker) {
    // No transcoder is passed, so the provider uses the loader's Bitmap-to-Bitmap transcoder.
    super(buildProvider(other.imageLoader, streamModelLoader, fileDescriptorModelLoader, Bitmap.class,
        null),
        Bitmap.class, other);
    this.streamModelLoader = streamModelLoader;
    this.fileDescriptorModelLoader = fileDescriptorModelLoader;
    loader = other.imageLoader;
    this.requestTracker = requestTracker;
  }

  /**
   * Returns null when both model loaders are null; the builder then gets a null provider. A null
   * transcoder is replaced by the loader's one for Bitmap to transcodeClass. Both model loaders go
   * into one ImageVideoModelLoader so the decoder can read from either source.
   */
  private static <A, R> FixedLoadProvider<A, ImageVideoWrapper, Bitmap, R> buildProvider(
      ImageLoader loader, ModelLoader<A, InputStream> streamModelLoader,
      ModelLoader<A, ParcelFileDescriptor> fileDescriptorModelLoader, Class<R> transcodeClass,
      ResourceTranscoder<Bitmap, R> transcoder) {
    if (streamModelLoader == null && fileDescriptorModelLoader == null) {
      return null;
    }

    if (transcoder == null) {
      transcoder = loader.buildTranscoder(Bitmap.class, transcodeClass);
    }
    DataLoadProvider encoder = loader.buildDataProvider(ImageVideoWrapper.class, Bitmap.class);
    ImageVideoModelLoader loadProvider = new ImageVideoModelLoader<>(streamModelLoader,
        fileDescriptorModelLoader);
    return new FixedLoadProvider<>(loadProvider, transcoder, encoder);
  }

  /**
   * Transcodes the {@link android.graphics.Bitmap} into a byte array.
   *
   * @param byteArrayFormat  {@link android.graphics.Bitmap.CompressFormat} to use to write the image.
   * @param byteArrayQuality Compression quality for the given format.
   * @return A new {@link BitmapRequestBuilder}.
   * @see #transcodeTo(ResourceTranscoder, Class)
   */
  public BitmapRequestBuilder<ModelType, byte[]> toBytes(
      Bitmap.CompressFormat byteArrayFormat, int byteArrayQuality) {
    // Format and quality are handed to the transcoder unchecked here.
    BitmapBytesTranscoder transcoder = new BitmapBytesTranscoder(byteArrayFormat, byteArrayQuality);
    return transcodeTo(transcoder, byte[].class);
  }

  /**
   * Transcodes the {@link android.graphics.Bitmap} into an arbitrary type using the given
   * {@link ResourceTranscoder}.
   *
   * @param transcodedClass The type of resource to transcode to.
   * @param transcoder      The transcoder to use.
   * @param <Z>             The type of resource to transcode to.
   * @return A new {@link BitmapRequestBuilder}.
   * @see #toBytes(android.graphics.Bitmap.CompressFormat, int)
   */
  public <Z> BitmapRequestBuilder<ModelType, Z> transcodeTo(ResourceTranscoder<Bitmap, Z> transcoder,
                                                            Class<Z> transcodedClass) {
    // Returns a new builder built from this one and registered with the request tracker; this
    // builder keeps its Bitmap provider.
    return requestTracker.track(
        new BitmapRequestBuilder<ModelType, Z>(buildProvider(loader,
            streamModelLoader, fileDescriptorModelLoader, transcodedClass, transcoder),
            transcodedClass, this));
  }

  /**
   * Transcodes the {@link android.graphics.Bitmap} into a byte array with the default
   * transcoder settings.
   *
   * @return A new builder to continue building a load request.
   * @see #toBytes(android.graphics.Bitmap.CompressFormat, int)
   * @see #transcodeTo(ResourceTranscoder, Class)
   */
  public BitmapRequestBuilder<ModelType, byte[]> toBytes() {
    // Uses the format and quality of the no-argument BitmapBytesTranscoder.
    BitmapBytesTranscoder transcoder = new BitmapBytesTranscoder();
    return transcodeTo(transcoder, byte[].class);
  }
}
