/*
 * Exposes SpriteX to the script runtime as a method table named "SpriteX", where each name's
 * position in methodNames is the case number that apply switches on. Script objects carry their
 * Java object under the "__native_instance" key, so both create overloads build the table and
 * apply unwraps that key before calling SpriteX. apply reads the bound sprite and the called
 * index, converts arguments from the call frame with the toInt, toObject, toBoolean and toLong
 * helpers, calls the matching SpriteX method and hands any result back through the push helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Script binding for SpriteX.
 */
public final class SpriteBinding extends VmFunction
{
  /**
   * The order is the dispatch contract: inserting or removing a name shifts every later index, so
   * the case labels in apply must move with it. The 41 entries run from 0 to 40.
   */
  private static final String[] methodNames = {
    "create",       // 0
    "getX",         // 1
    "getY",         // 2
    "move",         // 3
    "paint",        // 4
    "getFrame",     // 5
    "setFrame",     // 6
    "setImage",     // 7
    "getWidth",     // 8
    "getHeight",    // 9
    "nextFrame",    // 10
    "prevFrame",    // 11
    "isVisible",    // 12
    "setVisible",   // 13
    "setPosition",  // 14
    "collidesWith", // 15
    "getRefPixelX", // 16
    "getRefPixelY", // 17
    "setAction",    // 18
    "getAction",    // 19
    "getActionCount",// 20
    "update",        // 21
    "initAction",    // 22
    "releaseAction", // 23
    "initAllAction", // 24
    "releaseAllAction", // 25
    "getSpxName",    // 26
    "getImageName",  // 27
    "enableUpdate",  // 28
    "isEnableUpdate", // 29
    "setDelay",       // 30
    "getDelay",       // 31
    "getSequenceFrame",   // 32
    "getSequenceLength",  // 33
    "isDelay",            // 34
    "getDelayTime",         // 35
    "getReferencePointCount",     // 36
    "getCollidesX",     // 37
    "getCollidesY",     // 38
    "getCollidesWidth", // 39
    "getCollidesHeight"  // 40
  };


   /**
    * Builds the table with no bound sprite; apply's case 0 is the route that makes sprites from
    * here. The throwaway SpriteBinding only supplies its class.
    */
   public static ScriptObject create( ScriptContext scriptContext ) {
    return createMethodTable( scriptContext ,"SpriteX",
      methodNames ,new SpriteBinding().getClass() );
  }

  /**
   * Binds the given sprite to a new table; apply calls this with frame.stack.runtime to wrap each
   * sprite it creates or copies.
   */
  public static ScriptObject create( ScriptContext scriptContext ,
    Object instance )
  {
    return createMethodTable( scriptContext ,instance ,
      methodNames ,new SpriteBinding().getClass() );
  }


  /**
   * Cases that return use the return helpers, while cases that break fall through to return 0.
   * Case 0 returns 0, no value, when none of its forms matched.
   */
  public final int apply( CallFrame frame ,int numArgs ) {
    // Every case except 0 casts this bound instance to SpriteX.
    Object object = getNativeInstance();
    switch ( getIndex() ) {
      case 0: {
        Object arg;
        Object nativeInstance;
        String spriteName;

        // Counts other than 1 and 2 reach no form, so they fall out of the inner switch and return
        // 0.
        require( numArgs >= 1 ,"Number of Arguments Error." );

        SpriteX sprite = null;
        switch ( numArgs ) {
          // One argument copies an existing sprite held by a script wrapper; an unwrapped argument
          // breaks out and returns 0.
          case 1:
            if (  (arg=toObject(frame,0))
              instanceof ScriptObject )
            {
              // The wrapped object must be a SpriteX, or the cast on the next line fails.
              nativeInstance = ((ScriptObject)arg).get( "__native_instance" );
              sprite = new SpriteX( (SpriteX)nativeInstance );
              return pushValue(frame,create(frame.stack.runtime,sprite));
            }
          break;

          case 2:
              // Two arguments mean a sprite name plus either an image path or a wrapped image.
              spriteName = toStringArg(frame,0); // Sprite name
              arg = toObject(frame,1); // Image name or image

              ResourceLoader rl =
              frame.stack.runtime.getResourceLoader();
              // A plain string is read as an image path and loaded through the runtime's resource
              // loader.
              if ( arg instanceof String )
              {
                sprite = new SpriteX(rl,spriteName,(String)arg);
                return pushValue(frame,create(frame.stack.runtime,sprite));
              }
              else
              {
                // Any non-string second argument is cast to ScriptObject, so it must be a script
                // wrapper.
                nativeInstance = ((ScriptObject)arg).get( "__native_instance" );
                // A wrapper around an Image builds the sprite straight from that image.
                if (  nativeInstance instanceof Image )
                {
                  sprite = new SpriteX(rl,spriteName,(Image)nativeInstance);
                  return pushValue(frame,create(frame.stack.runtime,sprite));
                }
                else if (  nativeInstance instanceof ScriptObject )
                {
                  // A nested wrapper holds the sprite one level deeper. This path copies that
                  // sprite and does not use spriteName.
                  arg = ((ScriptObject)nativeInstance).get( "__native_instance" );
                  sprite = new SpriteX( (SpriteX)arg );
                  return pushValue(frame,create(frame.stack.runtime,sprite));
                }
              }
          break;
        }
      }
      return 0;

      case 1: { // getX
        return pushInt( frame ,((SpriteX)object).getPositionX() );
      }
      case 2: { // getY
        return pushInt( frame ,((SpriteX)object).getPositionY() );
      }
      // Needs exactly two ints, both handed to translate as x and y offsets.
      case 3: { // move
          SpriteX sprite = (SpriteX)object;
          int dx,dy;
          require( numArgs == 2 ,"Number of Arguments Error." );
          dx = toInt(frame,0);
          dy = toInt(frame,1);
          sprite.translate(dx,dy);
      }
      break;

      // The target may be a Graphics, a wrapper whose native instance is a ValueBox holding one,
      // or a GraphicsFunctions; any other target paints nothing.
      case 4: { // paint
          SpriteX sprite = (SpriteX)object;
          Object arg,graphics;
          require( numArgs >= 1 ,"Number of Arguments Error." );
          arg = toObject(frame,0);
          if (  arg instanceof ScriptObject )
          {
            // Wrapped graphics are unwrapped twice, first to the ValueBox and then to its value,
            // so a wrapper must hold a ValueBox here.
            arg = ((ScriptObject)arg).get( "__native_instance" );
            arg = ((ValueBox)arg).value;
          }
          if (  arg instanceof Graphics )
          {
            // Any count above one takes x and y from arguments 1 and 2; a single argument uses the
            // sprite's own position through the one-argument paint.
            if (  numArgs > 1 ) {
              int x,y; x = toInt(frame,1);
              y = toInt(frame,2); sprite.paint((Graphics)arg,x,y);
            }
            else sprite.paint((Graphics)arg);
          }
          else if ( arg instanceof GraphicsFunctions )
          {
            if (  numArgs > 1 ) {
              int x,y; x = toInt(frame,1);
              y = toInt(frame,2);
              // GraphicsFunctions gives up its Graphics only through getGraphics, so both branches
              // fetch it before painting.
              graphics = ((GraphicsFunctions)arg).getGraphics();
              sprite.paint((Graphics)graphics,x,y);
            }
            else {
              graphics = ((GraphicsFunctions)arg).getGraphics();
              sprite.paint((Graphics)graphics);
            }
          }
      }
      break;

      // Reports the sequence index, the same value setFrame writes.
      case 5: { // getFrame()
        SpriteX sprite = (SpriteX)object;
        return pushInt( frame ,sprite.getSequenceIndex() );
      }
      case 6: { // setFrame(frameNo)
        SpriteX sprite = (SpriteX)object;
        require( numArgs == 1 ,"Number of Arguments Error." );
        sprite.setSequenceIndex( toInt(frame,0) );
      }
      break;

      // Accepts an Image, an ImageProxy, or a wrapper around either; anything else leaves the
      // sprite's image unchanged.
      case 7: { // setImage(image)
        SpriteX sprite = (SpriteX)object;
        Object imageObj;

        require( numArgs == 1 ,"Number of Arguments Error." );
        imageObj = toObject(frame,0);

        if (  imageObj instanceof ScriptObject ) {
          imageObj = ((ScriptObject)imageObj).get( "__native_instance" );
        }

        if ( imageObj instanceof Image ) {
          sprite.setImage( (Image)imageObj );
        }
        else if ( imageObj instanceof ImageProxy ) {
          // The proxy's native instance is cast to Image, so it must hold one.
          sprite.setImage( (Image)((ImageProxy)imageObj).getNativeInstance() );
        }
      }
      break;

      case 8: { // getWidth()
        SpriteX sprite = (SpriteX)object;
        return pushInt( frame ,sprite.getMaxWidth() );
      }
      case 9: { // getHeight()
        SpriteX sprite = (SpriteX)object;
        return pushInt( frame ,sprite.getMaxHeight() );
      }

      case 10: { // nextFrame()
        ((SpriteX)object).nextFrame();
      }
      break;

      case 11: { // prevFrame()
        ((SpriteX)object).previousFrame();
      }
      break;

      // Visibility maps onto SpriteX's ready flag, so setVisible and isVisible read and write the
      // same state.
      case 12: { // isVisible()
        SpriteX sprite = (SpriteX)object;
        return pushBoolean( frame
          ,sprite.isReady() );
      }
      case 13: { // setVisible(isVisible)
        SpriteX sprite = (SpriteX)object;
        boolean visible;
        require( sprite instanceof SpriteX ,"Argument Cast Error.");
        require( numArgs == 1 ,"Number of Arguments Error." );
        visible = toBoolean(frame,0);
        sprite.setReady(visible);
      }
      break;

      case 14: { // setPosition(x,y)
        SpriteX sprite = (SpriteX)object;
        int x, y;
        require( numArgs == 2 ,"Number of Arguments Error." );
        x = toInt(frame,0);
        y = toInt(frame,1);
        sprite.setPosition(x,y);
      }
      break;

      // The argument count picks the overload: 1 takes a sprite wrapper; 3 takes an image wrapper
      // and two ints; 4 takes a sprite wrapper and three ints, or four ints; 5 takes an image
      // wrapper and four ints; 6 takes six ints. Other counts or types return 0.
      case 15: { // collidesWith
        SpriteX sprite = (SpriteX)object;
        int arg0,arg1,arg2,arg3,arg4,arg5;
        Object arg,target;
        require( numArgs >= 1 ,"Number of Arguments Error." );
        switch ( numArgs ) {
          case 1:
              arg = toObject(frame,0);
              // Unlike the other counts this path does not test for a wrapper, so the single
              // argument must wrap a SpriteX.
              target = ((ScriptObject)arg).get( "__native_instance" );
              return pushBoolean( frame
                ,sprite.collidesWithSprite((SpriteX)target) );
          case 3:
              if (  (arg=toObject(frame,0))
                instanceof ScriptObject )
              {
                target = ((ScriptObject)arg).get( "__native_instance" );
                arg1 = toInt(frame,1);
                arg2 = toInt(frame,2);
                return pushBoolean( frame
                 ,sprite.collidesWith((Image)target,arg1,arg2) );
              }
          break;
          case 4:
              if (  (arg=toObject(frame,0))
              instanceof ScriptObject )
              {
                target = ((ScriptObject)arg).get( "__native_instance" );
                arg1 = toInt(frame,1);
                arg2 = toInt(frame,2);
                arg3 = toInt(frame,3);
                return pushBoolean( frame
                ,sprite.collidesWith((SpriteX)target,arg1,arg2,arg3) );
              }
              else if (  arg instanceof Double )
              {
                arg0 = toInt(frame,0);
                arg1 = toInt(frame,1);
                arg2 = toInt(frame,2);
                arg3 = toInt(frame,3);
                return pushBoolean( frame
                ,sprite.collidesWith(arg0,arg1,arg2,arg3) );
              }
          break;
          case 5:
              if (  (arg=toObject(frame,0))
                instanceof ScriptObject )
              {
                target = ((ScriptObject)arg).get( "__native_instance" );
                arg1 = toInt(frame,1);
                arg2 = toInt(frame,2);
                arg3 = toInt(frame,3);
                arg4 = toInt(frame,4);
                return pushBoolean( frame
                ,sprite.collidesWith(
                  (Image)target,arg1,arg2,arg3,arg4) );
              }
          break;

          case 6:
            // Six arguments are all read as ints with no type check.
            arg0 = toInt(frame,0);
            arg1 = toInt(frame,1);
            arg2 = toInt(frame,2);
            arg3 = toInt(frame,3);
            arg4 = toInt(frame,4);
            arg5 = toInt(frame,5);
            return pushBoolean( frame ,
            sprite.collidesWith(arg0,arg1,arg2,arg3,arg4,arg5));
        }
      }
      break;

      // Reads the index from argument 0 without checking the count, so callers must pass it; case
      // 17 does the same for Y.
      case 16: { // getReferencePixelX
        int index = toInt(frame,0);
        return pushInt( frame
        ,((SpriteX)object).getReferencePointX(index));
      }
      case 17:
        return pushInt(frame,((SpriteX)object).getReferencePointY(toInt(frame,0)));

      case 18: { // setAction(actionNo)
        SpriteX sprite = (SpriteX)object;
        require( numArgs == 1 ,"Number of Arguments Error." );
        sprite.setActionIndex(toInt(frame,0));
      }
      break;
      case 19: { // getAction()
        SpriteX sprite = (SpriteX)object;
        return pushInt( frame ,sprite.getActionIndex() );
      }
      case 20: { // getActionCount()
        return pushInt( frame ,((SpriteX)object).getActionCount() );
      }

      // With one argument the value is read as a long and passed to updateAnimation; with any
      // other count the plain update runs.
      case 21: { // update([deltaWatch])
        SpriteX sprite = (SpriteX)object;
        if (numArgs==1) sprite.updateAnimation(toLong(frame,0));
        else sprite.update();
      }
      break;

      // initAction and releaseAction take the same action index and call the acquire and release
      // image methods for that action; the two All variants do this for every action.
      case 22: { // initAction(actionIndex)
          SpriteX sprite = (SpriteX)object;
          int action;
          require( numArgs == 1 ,"Number of Arguments Error." );
          action = toInt(frame,0);
          sprite.acquireActionImages(action);
      }
      break;
      case 23: { // releaseAction(actionIndex)
          SpriteX sprite = (SpriteX)object;
          int action;
          require( numArgs == 1 ,"Number of Arguments Error." );
          action = toInt(frame,0);
          sprite.releaseActionImages(action);
      }
      break;

      case 24: { // initAllAction()
        ((SpriteX)object).loadAllImages();
      }
      break;
      case 25: { // releaseAllAction()
        ((SpriteX)object).unloadAllImages();
      }
      break;

      // The name and image path go back through pushValue rather than the int or boolean helpers.
      case 26: { // getSpxName()
        return pushValue(
          frame ,((SpriteX)object).getName() );
      }
      case 27: { // getImageName()
        return pushValue(
          frame ,((SpriteX)object).getImagePath() );
      }

      // Maps onto SpriteX's running flag, which isEnableUpdate reads back.
      case 28: { // enableUpdate(isEnable)
          SpriteX sprite = (SpriteX)object;
          boolean enabled;
          require( numArgs == 1 ,"Number of Arguments Error." );
          enabled = toBoolean(frame,0);
          sprite.setRunning(enabled);
      }
      break;
      case 29: { // isEnableUpdate()
        SpriteX sprite = (SpriteX)object;
        // Reports isRunning, the getter matching the setRunning call used by enableUpdate.
        return pushBoolean(
          frame ,sprite.isRunning() );
      }

      // Needs exactly one int, passed unchanged to setFrameDelay and read back by getDelay.
      case 30: { // setDelay(ms)
        SpriteX sprite = (SpriteX)object;
        int delay;
        require( numArgs == 1 ,"Number of Arguments Error." );
        delay = toInt(frame,0);
        sprite.setFrameDelay(delay);
      }
      break;
      case 31: { // getDelay()
        SpriteX sprite = (SpriteX)object;
        return pushInt( frame ,sprite.getFrameDelay() );
      }

      // With one argument it reports the frame index stored at that sequence position; with none,
      // the current frame index.
      case 32: { // getSequenceFrame([frameIndex])
        SpriteX sprite = (SpriteX)object;
        int sequenceIndex;
        if (numArgs==1) {
          sequenceIndex = toInt(frame,0);
          return pushInt( frame,sprite.getFrameIndex(sequenceIndex) );
        }
        else return pushInt( frame,sprite.getCurrentFrameIndex() );
      }
      case 33: { // getSequenceLength()
        SpriteX sprite = (SpriteX)object;
        return pushInt( frame ,sprite.getSequenceLength() );
      }

      // Maps onto hasFrameDurations; getDelayTime reports the current frame's duration.
      case 34: { // isDelay
        SpriteX sprite = (SpriteX)object;
        return pushBoolean( frame
          ,sprite.hasFrameDurations() );
      }
      case 35: { // getDelayTime
        SpriteX sprite = (SpriteX)object;
        return pushInt( frame ,sprite.getCurrentFrameDuration() );
      }
      // One argument picks the frame to count reference points for; with none, the current one is
      // counted.
      case 36: { // getReferencePointCount([frameIndex])
        SpriteX sprite = (SpriteX)object;
        int frameIndex;
        if (numArgs==1) {
          frameIndex = toInt(frame,0);
          return
            pushInt( frame,sprite.getReferencePointCount(frameIndex) );
        }
        else return pushInt( frame
          ,sprite.getCurrentReferencePointCount() );
      }
      // Each collision-box getter passes arguments 0 and 1 as ints straight through, without
      // checking the count.
      case 37: { // getCollidesX
        SpriteX sprite = (SpriteX)object;
        return
          pushInt(frame,sprite.getCollisionX(toInt(frame,0),toInt(frame,1)));
      }
      case 38: { // getCollidesY
        SpriteX sprite = (SpriteX)object;
        return
          pushInt(frame,sprite.getCollisionY(toInt(frame,0),toInt(frame,1)));
      }
      case 39: { // getCollidesWidth
        SpriteX sprite = (SpriteX)object;
        return
        pushInt(frame,sprite.getCollisionWidth(toInt(frame,0),toInt(frame,1)));
      }
      case 40: { // getCollidesHeight
        SpriteX sprite = (SpriteX)object;
        return
        pushInt(frame,sprite.getCollisionHeight(toInt(frame,0),toInt(frame,1)));
      }
    }
    // Reached by every case that breaks and by any index outside 0 to 40.
    return 0;
  }
}
