/*
 * Keeps a single shared, reference-counted table of PNG images keyed by resource name. getImage
 * loads an image through the AssetManager the first time a name is asked for and bumps a count on
 * every request; release lowers the count and empties the slot once it reaches zero. Slots live in
 * an array that starts with four entries, reuses emptied slots and grows by four when full.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    /**
     * One slot of the table: the resource name, the loaded image (null if loading failed) and how
     * many holders still use it.
     */
    private static class CacheEntry
    {
        public String name = null;
        public Image image = null;
        public int refCount = 0;
    }

    private ImageCache()
    {
        imageCache = new CacheEntry[4];
    }
    
    public static final ImageCache getInstance()
    {
        if(instance == null)
            instance = new ImageCache();
        return instance;
    }
    
    /**
     * Returns null when the load failed; the request is still counted, so it still needs a
     * matching release.
     */
    public final Image getImage(AssetManager assetmanager, String s)
    {
        Image image = null;
        CacheEntry entry;
        if((entry = acquire(assetmanager, s)) != null)
            image = entry.image;
        return image;
    }
    
    public final void release(String s)
    {
        int i;
        if((i = indexOfKey(s, imageCache)) != -1)
        {
            // Counts at or below zero drop the whole entry, so the next request for that name
            // loads the image again.
            imageCache[i].refCount--;
            if(imageCache[i].refCount <= 0)
                imageCache[i] = null;
        }
    }
    
    /**
     * A failed load is still cached with a null image, so later requests for the same name return
     * null without another read.
     */
    private final CacheEntry acquire(AssetManager assetmanager, String s)
    {
        CacheEntry entry = null;
        int i;
        if((i = indexOfKey(s, imageCache)) != -1)
        {
            entry = imageCache[i];
        } else
        {
            entry = new CacheEntry();
            entry.name = s;
            entry.image = loadImage(assetmanager, s);
            addEntry(entry);
        }
        entry.refCount++;
        return entry;
    }
    
    private static Image loadImage(AssetManager assetmanager, String s)
    {
        Image image = null;
        try
        {
            DataInputStream stream;
            // closeResource is only reached when a stream was opened and the image was created
            // from it.
            if((stream = assetmanager.openResource(s, "png")) != null)
            {
                image = Image.createImage(stream);
                assetmanager.closeResource();
            }
        }
        catch(IOException ioexception)
        {
            // Read errors are only printed; the method then returns null.
            ioexception.printStackTrace();
        }
        return image;
    }
    
    private final void addEntry(CacheEntry entry)
    {
        for(int i = 0; i < imageCache.length; i++)
        {
            if(imageCache[i] == null)
            {
                imageCache[i] = entry;
                return;
            }
        }
    
        // Grows by four and puts the new entry in the first new slot; with four full slots the
        // array becomes eight long and the entry goes at index 4.
        CacheEntry grown[];
        (grown = new CacheEntry[imageCache.length + 4])
            [imageCache.length] = entry;
    
        // The old entries keep their indices, so indices taken earlier stay valid.
        System.arraycopy(imageCache, 0, grown, 0, imageCache.length);
    
        imageCache = grown;
    }
    
    private static int indexOfKey(String s, CacheEntry entries[])
    {
        int i = -1;
    
        // Released slots are empty and skipped; addEntry fills the first empty slot.
        for(int j = 0; j < entries.length; j++)
        {
            if(entries[j] != null && s.equals(entries[j].name))
            {
                i = j;
                break;
            }
        }
    
        return i;
    }
    
    private static ImageCache instance = null;
    private CacheEntry[] imageCache;
}
