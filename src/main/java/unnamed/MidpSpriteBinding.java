/*
 * Exposes the MIDP Sprite class to the script VM. methodNames becomes a script method table whose
 * entries call apply, which switches on the entry's index and calls the matching Sprite method on
 * the bound native instance. Scripts get an unbound table from createSprite and call create on it,
 * which builds a Sprite from an image, an image proxy or another sprite and returns it wrapped in
 * a new table bound to that Sprite. Arguments are read from the call frame by position and results
 * pushed back onto it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class MidpSpriteBinding extends VmFunction {

    /**
     * Order matters: each name's position is the case number in apply that handles it, e.g. "move"
     * is at position 3 and case 3 calls Sprite.move, so reordering names without renumbering the
     * cases sends calls to the wrong method.
     */
    private static final String[] methodNames = {
        "create", "getX", "getY", "move",
        "paint", "getFrame", "setFrame", "setImage",
        "getWidth", "getHeight",
        "nextFrame", "prevFrame",
        "isVisible", "setVisible", "setPosition",
        "collidesWith",
        "getRefPixelX", "getRefPixelY",
        "setTransform",
        "getRawFrameCount",
        "setFrameSequence",
        "setRefPixelPosition",
        "defineReferencePixel",
        "getFrameSequenceLength",
        "defineCollisionRectangle"
    };

    public static ScriptObject createSprite(ScriptContext context) {
        // Built around the type name "Sprite" instead of an instance, so of its entries only
        // create works without a bound Sprite; the new instance only supplies the class.
        return VmFunction.createMethodTable(context, "Sprite", methodNames, new MidpSpriteBinding().getClass());
    }

    private static ScriptObject wrapSprite(ScriptContext context, Object obj) {
        // Same names as createSprite, but bound to obj, which getNativeInstance returns as self
        // inside apply.
        return VmFunction.createMethodTable(context, obj, methodNames, new MidpSpriteBinding().getClass());
    }

    public int apply(CallFrame frame, int argCount) {
        // For the create entry on the unbound table self is never used; every other case casts it
        // to Sprite.
        final Object self = getNativeInstance();
        Image image;
        switch (getIndex()) {
            case 0: {
                image = null;

                // Any other argument count stops here with this message before an argument is
                // read.
                require(argCount == 1 || argCount == 3, "Number of Arguments Error.");
                switch (argCount) {
                    case 1: {
                        Object arg = toObject(frame, 0);
                        if (arg instanceof ScriptObject) {
                            // Script-side image and sprite tables keep their native object under
                            // "__native_instance", so it is unwrapped before the type checks.
                            arg = ((ScriptObject) arg).get("__native_instance");
                        }
                        // One-argument sources are checked in this order: a raw Image, an
                        // ImageProxy, then another sprite (its table unwraps to the Sprite) or
                        // sprite binding whose Sprite is copied.
                        if (arg instanceof Image) {
                            return pushValue(frame, wrapSprite(context, new Sprite((Image) arg)));
                        }
                        if (arg instanceof ImageProxy) {
                            return pushValue(frame, wrapSprite(context, new Sprite((Image) ((ImageProxy) arg).getNativeInstance())));
                        }
                        if (arg instanceof Sprite) {
                            // The MIDP copy constructor gives a new Sprite with the source's
                            // image, frames, position and transform, independent of the source
                            // afterwards.
                            return pushValue(frame, wrapSprite(context, new Sprite((Sprite) arg)));
                        }
                        if (arg instanceof MidpSpriteBinding) {
                            return pushValue(frame, wrapSprite(context, new Sprite((Sprite) ((MidpSpriteBinding) arg).getNativeInstance())));
                        }
                        // Any other argument type falls through without creating a sprite, and
                        // returns no value.
                        break;
                    }
                    // Image plus frame width and height: for example, a 64x32 image with 16x16
                    // frames gives eight raw frames, numbered left to right, then top to bottom.
                    case 3: {
                        Object source = toObject(frame, 0);
                        if (source instanceof ScriptObject) {
                            source = ((ScriptObject) source).get("__native_instance");
                        }
                        if (source instanceof Image) {
                            image = (Image) source;
                        } else if (source instanceof ImageProxy) {
                            image = (Image) ((ImageProxy) source).getNativeInstance();
                        }
                        // A first argument that is neither an image nor an image proxy stops here
                        // instead of reaching the Sprite constructor.
                        require(image != null, "Not Initialized Instance Error.");
                        return pushValue(frame, wrapSprite(context, new Sprite(image, toInt(frame, 1), toInt(frame, 2))));
                    }
                }
                // Reached only when the one-argument form matched none of the types; nothing is
                // pushed.
                return 0;
            }
            case 1: {
                final Sprite sprite = (Sprite) self;
                return pushInt(frame, sprite.getX());
            }
            case 2: {
                final Sprite sprite = (Sprite) self;
                return pushInt(frame, sprite.getY());
            }
            case 3: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 2, "Number of Arguments Error.");
                // Relative move: at (10,5), move(3,-2) leaves the sprite at (13,3); case 14 sets
                // the position outright instead.
                sprite.move(toInt(frame, 0), toInt(frame, 1));
                return 0;
            }
            case 4: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 1, "Number of Arguments Error.");
                Object arg;
                arg = toObject(frame, 0);
                if (arg instanceof ScriptObject) {
                    // Unlike the other cases, a graphics table keeps its object inside a ValueBox,
                    // so the value is read from that box before the type checks.
                    arg = ((ValueBox) ((ScriptObject) arg).get("__native_instance")).value;
                }
                if (arg instanceof Graphics) {
                    sprite.paint((Graphics) arg);
                } else if (arg instanceof GraphicsFunctions) {
                    sprite.paint((Graphics) ((GraphicsFunctions) arg).getGraphics());
                }
                // An argument that is neither Graphics nor GraphicsFunctions draws nothing.
                return 0;
            }
            case 5: {
                final Sprite sprite = (Sprite) self;
                return pushInt(frame, sprite.getFrame());
            }
            case 6: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 1, "Number of Arguments Error.");
                // The index is a position in the current frame sequence, not a raw frame number.
                sprite.setFrame(toInt(frame, 0));
                return 0;
            }
            case 7: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 3, "Number of Arguments Error.");
                Object source = toObject(frame, 0);
                int frameWidth = toInt(frame, 1);
                int frameHeight = toInt(frame, 2);
                if (source instanceof ScriptObject) {
                    source = ((ScriptObject) source).get("__native_instance");
                }
                if (source instanceof Image) {
                    sprite.setImage((Image) source, frameWidth, frameHeight);
                } else if (source instanceof ImageProxy) {
                    sprite.setImage((Image) ((ImageProxy) source).getNativeInstance(), frameWidth, frameHeight);
                }
                // A source of any other type leaves the sprite's image unchanged.
                return 0;
            }
            case 8: {
                final Sprite sprite = (Sprite) self;
                return pushInt(frame, sprite.getWidth());
            }
            case 9: {
                final Sprite sprite = (Sprite) self;
                return pushInt(frame, sprite.getHeight());
            }
            case 10: {
                final Sprite sprite = (Sprite) self;
                // nextFrame and prevFrame wrap around the frame sequence: with four entries, next
                // from index 3 goes to 0 and prev from 0 goes to 3.
                sprite.nextFrame();
                return 0;
            }
            case 11: {
                final Sprite sprite = (Sprite) self;
                sprite.prevFrame();
                return 0;
            }
            case 12: {
                final Sprite sprite = (Sprite) self;
                return pushBoolean(frame, sprite.isVisible());
            }
            case 13: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 1, "Number of Arguments Error.");
                sprite.setVisible(toBoolean(frame, 0));
                return 0;
            }
            case 14: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 2, "Number of Arguments Error.");
                sprite.setPosition(toInt(frame, 0), toInt(frame, 1));
                return 0;
            }
            case 15: {
                final Sprite sprite = (Sprite) self;
                // Two arguments test against another sprite; four test against an image placed at
                // x, y.
                require(argCount == 2 || argCount == 4, "Number of Arguments Error.");
                Object arg = toObject(frame, 0);
                switch (argCount) {
                    case 2: {
                        // True compares opaque pixels; false compares only the collision
                        // rectangles.
                        boolean pixelLevel = toBoolean(frame, 1);
                        if (arg instanceof ScriptObject) {
                            return pushBoolean(frame, sprite.collidesWith((Sprite) ((ScriptObject) arg).get("__native_instance"), pixelLevel));
                        }
                        if (arg instanceof MidpSpriteBinding) {
                            return pushBoolean(frame, sprite.collidesWith((Sprite) ((MidpSpriteBinding) arg).getNativeInstance(), pixelLevel));
                        }
                        if (arg instanceof Sprite) {
                            return pushBoolean(frame, sprite.collidesWith((Sprite) arg, pixelLevel));
                        }
                        break;
                    }
                    case 4: {
                        int x = toInt(frame, 1);
                        int y = toInt(frame, 2);
                        boolean pixelLevel = toBoolean(frame, 3);
                        if (arg instanceof ScriptObject) {
                            // Here x, y is the image's top-left corner in the painter's
                            // coordinates.
                            return pushBoolean(frame, sprite.collidesWith((Image) ((ScriptObject) arg).get("__native_instance"), x, y, pixelLevel));
                        }
                        if (arg instanceof ImageProxy) {
                            return pushBoolean(frame, sprite.collidesWith((Image) ((ImageProxy) arg).getNativeInstance(), x, y, pixelLevel));
                        }
                        if (arg instanceof Image) {
                            return pushBoolean(frame, sprite.collidesWith((Image) arg, x, y, pixelLevel));
                        }
                        break;
                    }
                }
                // An argument of no matching type pushes no result.
                return 0;
            }
            case 16: {
                final Sprite sprite = (Sprite) self;
                // The reference pixel is reported in painter's coordinates, so it moves along with
                // the sprite's position.
                return pushInt(frame, sprite.getRefPixelX());
            }
            case 17: {
                final Sprite sprite = (Sprite) self;
                return pushInt(frame, sprite.getRefPixelY());
            }
            case 18: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 1, "Number of Arguments Error.");
                // The value is one of Sprite's TRANS_ constants and is applied about the reference
                // pixel, which stays fixed while getX and getY may change.
                sprite.setTransform(toInt(frame, 0));
                return 0;
            }
            case 19: {
                final Sprite sprite = (Sprite) self;
                // Counts the frames cut from the image and ignores any custom sequence; case 23
                // reports the sequence length instead.
                return pushInt(frame, sprite.getRawFrameCount());
            }
            case 20: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 1, "Number of Arguments Error.");
                // The array lists raw frame indices in play order; under MIDP setting it also
                // resets the current frame to the sequence's first entry.
                sprite.setFrameSequence(toIntArray(frame, 0));
                return 0;
            }
            case 21: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 2, "Number of Arguments Error.");
                // Moves the sprite so its reference pixel lands on x, y: with the reference pixel
                // defined at (8,8) and no transform, (100,50) puts the top-left at (92,42).
                sprite.setRefPixelPosition(toInt(frame, 0), toInt(frame, 1));
                return 0;
            }
            case 22: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 2, "Number of Arguments Error.");
                // Coordinates are relative to the untransformed frame's top-left, and defining the
                // pixel does not move the sprite.
                sprite.defineReferencePixel(toInt(frame, 0), toInt(frame, 1));
                return 0;
            }
            case 23: {
                final Sprite sprite = (Sprite) self;
                return pushInt(frame, sprite.getFrameSequenceLength());
            }
            case 24: {
                final Sprite sprite = (Sprite) self;
                require(argCount == 4, "Number of Arguments Error.");
                // x, y, width, height relative to the untransformed frame; collidesWith tests only
                // this area.
                sprite.defineCollisionRectangle(toInt(frame, 0), toInt(frame, 1), toInt(frame, 2), toInt(frame, 3));
                return 0;
            }
        }
        // An index outside 0 to 24 pushes nothing.
        return 0;
    }
}
