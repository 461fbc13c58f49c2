package melmerix;

// Shows the loaded image on the panel when run
final class ImageLoadedTask implements Runnable
{

    private ImageLoader loader;

    /**
     * Keeps the loader so the image can be shown later on whichever thread runs this task.
     */
    ImageLoadedTask(ImageLoader loader)
    {
        this.loader = loader;
    }

    // Show the loaded image
    public final void run()
    {
        loader.frame.showLoadedImage();
    }
}
