/*
 * A positioned sprite drawn one frame at a time. load reads frame rectangles from an "spr"
 * resource and the image with the same file name. draw copies the current frame's region to x, y,
 * optionally cut down by a clip window. The Painter given to load, or taken in copyFrom, holds the
 * image and is used for both drawing and release.
 */
package unnamed;

import java.io.DataInputStream;

public final class SpriteCursor
{
   /**
    * Source rectangle in the sprite image, plus the anchor offset that draw subtracts from the
    * cursor position.
    */
   public static final class Frame
   {
 	   public int width;
 	   public int height;
 	   public int srcX;
 	   public int srcY;
 	   public int offsetX;
 	   public int offsetY;
   }
   
   public Bitmap sprite;
   public int x;
   public int y;
   public boolean visible;
   /**
    * Must stay below frameCount, since draw and the frame size getters index frames with it
    * directly.
    */
   public int frameIndex;
   public int frameCount;
   public Frame[] frames = null;

   public Painter graphics;
   /**
    * When set, draw cuts the frame to clipWidth by clipHeight, starting clipX, clipY into it.
    */
   public boolean clipEnabled;
   public int clipX;
   public int clipY;
   public int clipWidth;
   public int clipHeight;
  
   
   public SpriteCursor()
   {
	   this.sprite = null;
	   visible = true;
	   clipEnabled = false;
	   clipX = 0;
	   clipY = 0;
	   clipWidth = 0;
	   clipHeight = 0;
   }

   public final boolean load(String file, AssetManager f, Painter g)
   {
        DataInputStream stream;

        // The stream holds the frame count, one int that is read and skipped, then six ints per
        // frame in Frame field order.
        if ((stream = f.openResource(file, "spr")) == null )
        {
            return false;
        }
	    frameCount = f.readInt();
	    f.readInt();
        this.frames = new Frame[this.frameCount];

        if (this.frames == null)
        {
            return false;
        }

        for (int i = 0; i < frameCount; ++i)
        {
        	this.frames[i] = new Frame();

            if (this.frames[i] == null )
            {
                return false;
            }
            
            this.frames[i].width = f.readInt();
            this.frames[i].height = f.readInt();
            this.frames[i].srcX = f.readInt();
            this.frames[i].srcY = f.readInt();
            this.frames[i].offsetX = f.readInt();
            this.frames[i].offsetY = f.readInt();
        }
	    // The data resource is closed before loadImage, which gets the same asset manager and file
	    // name.
	    f.closeResource();
        this.graphics = g;
        this.sprite = this.graphics.loadImage(f, file);

        if (this.sprite == null)
        {
            return false;
        }

        // A fresh load starts at the first frame.
        this.frameIndex = 0;
        return true;
    }

   public final void release()
   {
	   // Only a cursor that has loaded or copied has a Painter, so release before that does
	   // nothing.
	   if (this.graphics != null)
		   this.graphics.releaseImage(this.sprite);
   }
   
   /**
    * Drops this cursor's image, then loads its own copy by the other sprite's name and builds new
    * Frame objects, so the two cursors share no frames. other must already have a Painter and a
    * sprite.
    */
   public final void copyFrom(SpriteCursor other)
   {
       this.release();
       this.graphics = other.graphics;
       Bitmap source = other.sprite;
       this.sprite = this.graphics.loadImage(AssetManager.getInstance(), source.name);
       this.x = other.x;
       this.y = other.y;
       this.clipEnabled = other.clipEnabled;
       this.clipX = other.clipX;
       this.clipY = other.clipY;
       this.clipWidth = other.clipWidth;
       this.clipHeight = other.clipHeight;
       this.visible = other.visible;
       this.frameIndex = other.frameIndex;
       this.frameCount = other.frameCount;
       this.frames = new Frame[this.frameCount];
       for (int i = 0; i < this.frameCount; i++)
       {
           this.frames[i] = new Frame();
           this.frames[i].width = other.frames[i].width;
           this.frames[i].height = other.frames[i].height;
           this.frames[i].srcX = other.frames[i].srcX;
           this.frames[i].srcY = other.frames[i].srcY;
           this.frames[i].offsetX = other.frames[i].offsetX;
           this.frames[i].offsetY = other.frames[i].offsetY;
       }
   }
   
   public final void setPosition(int x, int y)
   {
       this.x = x;
       this.y = y;
   }
   
   public final void getPosition(int[] position)
   {
       position[0] = this.x;
       position[1] = this.y;
   }
   
   /**
    * Returns the current frame's width; getFrameY returns its height.
    */
   public final int getFrameX()
   {
       return frames[this.frameIndex].width;
   }
   
   public final int getFrameY()
   {
       return frames[this.frameIndex].height;
   }
   
   public final void draw()
   {
	   if (this.visible)
	   {
		   Frame frame = this.frames[this.frameIndex];
	
	       int srcX = frame.srcX;
	
	       int srcY = frame.srcY;
	
	       int regionWidth = frame.width;
	
	       int regionHeight = frame.height;
	
	       // The frame's offset is subtracted, so offsetX, offsetY is the point of the frame
	       // placed at x, y. With x 50 and offsetX 10, the frame's left edge is at 40.
	       int drawX = this.x - frame.offsetX;
	
	       int drawY = this.y - frame.offsetY;
	
	       // clipX and clipY shift the source and the destination by the same amount, capped at
	       // the frame size. Width and height are capped by the clip size and by what is left of the
	       // frame. For example, a frame 20 wide with clipX 5 and clipWidth 8 draws 8 px starting 5
	       // px in.
	       if (clipEnabled)
	       {
	           srcX += Math.min(regionWidth, this.clipX);
	
	           srcY += Math.min(regionHeight, this.clipY);
	
	           drawX += Math.min(regionWidth, this.clipX);
	
	           drawY += Math.min(regionHeight, this.clipY);
	
	           regionWidth = Math.min(regionWidth - Math.min(regionWidth, this.clipX), this.clipWidth);
	
	           regionHeight = Math.min(regionHeight - Math.min(regionHeight, this.clipY), this.clipHeight);
	       }
	
	       graphics.drawImageRegion(drawX, drawY, this.sprite, srcX, srcY, regionWidth, regionHeight);
	   }
   }
}
