/*
 * Parses a packed sprite description from a byte array and draws from it. The parsed data holds
 * source rectangles in an image, composite layers built from positioned parts, and groups whose
 * entries reference layers with offsets, times and flags. A flag word chooses a one-byte or
 * two-byte encoding for each table, so the reader must consume fields in exactly the written
 * order. Drawing goes from drawPart to drawFrame to drawLayer, which either draws leaf rectangles
 * through drawSprite or recurses into nested layers. drawSprite remaps the slot through
 * frameGroups[currentFrame] and hands the rectangle to the renderer, so loadRenderer must have run
 * before anything is drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteData {
    /**
     * Flag word from the data; the accessors below test the same bits that load used, so it must
     * stay unchanged between load and drawing.
     */
    public short flags;
    /**
     * Number of source rectangles; also the width of each frameGroups row.
     */
    public short count;
    public short[] frameX;
    public short[] frameY;
    public short[] frameW;
    public short[] frameH;
    /**
     * Number of composite layers; the drawing methods take a layer index in 0..layerCount-1.
     */
    public short layerCount;
    public short[] layerXShorts;
    public byte[] layerXBytes;
    public short[] layerYShorts;
    public byte[] layerYBytes;
    public short[] widths;
    public short[] heights;
    /**
     * Parts per layer, read from one byte each.
     */
    public short[] partCounts;
    public short[][] partIndices;
    public short[][] partXShorts;
    public byte[][] partXBytes;
    public short[][] partYShorts;
    public byte[][] partYBytes;
    /**
     * Per-part flags XORed into the drawing flags; bit 4 marks a part that is itself a layer
     * rather than a rectangle.
     */
    public byte[][] partTransforms;
    /**
     * Number of groups, read from a single byte.
     */
    public short groupCount;
    public short[] groupSizes;
    public short[][] groupIndices;
    public short[][] groupXs;
    public short[][] groupYs;
    /**
     * Per-entry times; a stored 255 becomes 0, and drawPart does not read them.
     */
    public short[][] groupTimes;
    public byte[][] groupFlags;
    public short frameCount;
    /**
     * Slot remapping tables: row 0 is the identity, and rows 1..frameCount come from the data, so
     * currentFrame selects which rectangle each slot draws.
     */
    public short[][] frameGroups;
    /**
     * Row of frameGroups used by drawSprite; it must stay within 0..frameCount.
     */
    public short currentFrame;
    public int rendererFrame;
    public SpriteRenderer renderer;

    /**
     * Drops the previous tables before a new parse; frameGroups is replaced at the end of load.
     */
    private void clearArrays() {
        this.frameX = null;
        this.frameY = null;
        this.frameW = null;
        this.frameH = null;
        this.widths = null;
        this.heights = null;
        this.layerXShorts = null;
        this.layerXBytes = null;
        this.layerYShorts = null;
        this.layerYBytes = null;
        this.partIndices = null;
        this.partXShorts = null;
        this.partXBytes = null;
        this.partYShorts = null;
        this.partYBytes = null;
        this.partTransforms = null;
        this.groupSizes = null;
        this.groupIndices = null;
        this.groupXs = null;
        this.groupYs = null;
        this.groupTimes = null;
        this.groupFlags = null;
        this.partCounts = null;
    }

    private void clearRenderer() {
        this.renderer = null;
    }

    /**
     * Reads sequentially from offset; each table's length comes from an earlier count, so
     * reordering any read shifts every later field.
     */
    public final void load(byte[] data, int offset) {
        this.clearArrays();
        // each flag bit selects a byte or short encoding for one table
        short flagWord = GameMidlet.readShort(data, offset);
        offset += 2;
        this.flags = flagWord;
        // Bit 4 selects a one-byte or two-byte rectangle count; the same bit later sets the width
        // of the frameGroups entries.
        if ((flagWord & 4) == 0) {
            this.count = GameMidlet.readByte(data, offset);
            ++offset;
        } else {
            this.count = GameMidlet.readShort(data, offset);
            offset += 2;
        }

        this.frameX = new short[this.count];
        this.frameY = new short[this.count];
        this.frameW = new short[this.count];
        this.frameH = new short[this.count];

        int idx;
        for (idx = 0; idx < this.count; ++idx) {
            if ((flagWord & 1) == 0) {
                // The byte cast sign-extends one-byte values, so a stored 0xF0 becomes -16 and the
                // range is -128..127.
                this.frameX[idx] = (short) ((byte) GameMidlet.readByte(data, offset));
                ++offset;
            } else {
                this.frameX[idx] = GameMidlet.readShort(data, offset);
                offset += 2;
            }
        }

        for (idx = 0; idx < this.count; ++idx) {
            if ((flagWord & 2) == 0) {
                this.frameY[idx] = (short) ((byte) GameMidlet.readByte(data, offset));
                ++offset;
            } else {
                this.frameY[idx] = GameMidlet.readShort(data, offset);
                offset += 2;
            }
        }

        for (idx = 0; idx < this.count; ++idx) {
            if ((flagWord & 256) == 0) {
                this.frameW[idx] = (short) ((byte) GameMidlet.readByte(data, offset));
                ++offset;
            } else {
                this.frameW[idx] = GameMidlet.readShort(data, offset);
                offset += 2;
            }
        }

        for (idx = 0; idx < this.count; ++idx) {
            if ((flagWord & 512) == 0) {
                this.frameH[idx] = (short) ((byte) GameMidlet.readByte(data, offset));
                ++offset;
            } else {
                this.frameH[idx] = GameMidlet.readShort(data, offset);
                offset += 2;
            }
        }

        // Bit 8 sets the width of layerCount and also of the group layer indices read later.
        if ((flagWord & 8) == 0) {
            this.layerCount = GameMidlet.readByte(data, offset);
            ++offset;
        } else {
            this.layerCount = GameMidlet.readShort(data, offset);
            offset += 2;
        }

        // Only one of layerXBytes or layerXShorts is allocated; layerOffX(int) picks between them by
        // the same bit.
        if ((flagWord & 4096) == 0) {
            this.layerXBytes = new byte[this.layerCount];
        } else {
            this.layerXShorts = new short[this.layerCount];
        }

        if ((flagWord & 8192) == 0) {
            this.layerYBytes = new byte[this.layerCount];
        } else {
            this.layerYShorts = new short[this.layerCount];
        }

        this.widths = new short[this.layerCount];
        this.heights = new short[this.layerCount];
        this.partCounts = new short[this.layerCount];
        this.partIndices = new short[this.layerCount][];
        this.partTransforms = new byte[this.layerCount][];
        if ((flagWord & 16384) == 0) {
            this.partXBytes = new byte[this.layerCount][];
        } else {
            this.partXShorts = new short[this.layerCount][];
        }

        if ((flagWord & 32768) == 0) {
            this.partYBytes = new byte[this.layerCount][];
        } else {
            this.partYShorts = new short[this.layerCount][];
        }

        int idx2;
        // Bit 128 says layer sizes are present; without it widths and heights stay 0, which
        // affects mirroring and the half-height shift.
        if ((flagWord & 128) != 0) {
            for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
                if ((flagWord & 1024) == 0) {
                    this.widths[idx2] = (short) ((byte) GameMidlet.readByte(data, offset));
                    ++offset;
                } else {
                    this.widths[idx2] = GameMidlet.readShort(data, offset);
                    offset += 2;
                }
            }

            for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
                if ((flagWord & 2048) == 0) {
                    this.heights[idx2] = (short) ((byte) GameMidlet.readByte(data, offset));
                    ++offset;
                } else {
                    this.heights[idx2] = GameMidlet.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        // Layer anchor offsets; the one-byte form is copied as a signed Java byte.
        for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
            if ((flagWord & 4096) == 0) {
                this.layerXBytes[idx2] = data[offset];
                ++offset;
            } else {
                this.layerXShorts[idx2] = GameMidlet.readShort(data, offset);
                offset += 2;
            }
        }

        for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
            if ((flagWord & 8192) == 0) {
                this.layerYBytes[idx2] = data[offset];
                ++offset;
            } else {
                this.layerYShorts[idx2] = GameMidlet.readShort(data, offset);
                offset += 2;
            }
        }

        // Allocates each layer's part arrays at the size read here, before any part data is read.
        for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
            this.partCounts[idx2] = GameMidlet.readByte(data, offset);
            ++offset;
            this.partIndices[idx2] = new short[this.partCounts[idx2]];
            if ((flagWord & 16384) == 0) {
                this.partXBytes[idx2] = new byte[this.partCounts[idx2]];
            } else {
                this.partXShorts[idx2] = new short[this.partCounts[idx2]];
            }

            if ((flagWord & 32768) == 0) {
                this.partYBytes[idx2] = new byte[this.partCounts[idx2]];
            } else {
                this.partYShorts[idx2] = new short[this.partCounts[idx2]];
            }

            this.partTransforms[idx2] = new byte[this.partCounts[idx2]];
        }

        int sub;
        // Bit 64 controls whether part transforms are stored; when it is clear they stay 0, so
        // every part is drawn as a plain rectangle.
        if ((flagWord & 64) != 0) {
            for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
                for (sub = 0; sub < this.partCounts[idx2]; ++sub) {
                    this.partTransforms[idx2][sub] = data[offset];
                    ++offset;
                }
            }
        }

        // Part indices are always two bytes, whatever the flag bits say.
        for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
            for (sub = 0; sub < this.partCounts[idx2]; ++sub) {
                this.partIndices[idx2][sub] = GameMidlet.readShort(data, offset);
                offset += 2;
            }
        }

        for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
            for (sub = 0; sub < this.partCounts[idx2]; ++sub) {
                if ((flagWord & 16384) == 0) {
                    this.partXBytes[idx2][sub] = (byte) GameMidlet.readByte(data, offset);
                    ++offset;
                } else {
                    this.partXShorts[idx2][sub] = GameMidlet.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        for (idx2 = 0; idx2 < this.layerCount; ++idx2) {
            for (sub = 0; sub < this.partCounts[idx2]; ++sub) {
                if ((flagWord & 32768) == 0) {
                    this.partYBytes[idx2][sub] = (byte) GameMidlet.readByte(data, offset);
                    ++offset;
                } else {
                    this.partYShorts[idx2][sub] = GameMidlet.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        // Sizes are read for all groups before any entry data, because each later table walks
        // every group in turn.
        this.groupCount = GameMidlet.readByte(data, offset);
        ++offset;
        this.groupSizes = new short[this.groupCount];
        this.groupIndices = new short[this.groupCount][];
        this.groupXs = new short[this.groupCount][];
        this.groupYs = new short[this.groupCount][];
        this.groupTimes = new short[this.groupCount][];
        this.groupFlags = new byte[this.groupCount][];

        for (idx2 = 0; idx2 < this.groupCount; ++idx2) {
            this.groupSizes[idx2] = GameMidlet.readByte(data, offset);
            ++offset;
            this.groupXs[idx2] = new short[this.groupSizes[idx2]];
            this.groupYs[idx2] = new short[this.groupSizes[idx2]];
            this.groupTimes[idx2] = new short[this.groupSizes[idx2]];
            this.groupFlags[idx2] = new byte[this.groupSizes[idx2]];
            this.groupIndices[idx2] = new short[this.groupSizes[idx2]];
        }

        for (idx2 = 0; idx2 < this.groupCount; ++idx2) {
            for (sub = 0; sub < this.groupSizes[idx2]; ++sub) {
                // Group entries index layers, so they use the same width bit as layerCount.
                if ((flagWord & 8) == 0) {
                    this.groupIndices[idx2][sub] = GameMidlet.readByte(data, offset);
                    ++offset;
                } else {
                    this.groupIndices[idx2][sub] = GameMidlet.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        for (idx2 = 0; idx2 < this.groupCount; ++idx2) {
            for (sub = 0; sub < this.groupSizes[idx2]; ++sub) {
                this.groupTimes[idx2][sub] = GameMidlet.readByte(data, offset);
                ++offset;
                // 255 is kept as a sentinel for 0 here.
                if (this.groupTimes[idx2][sub] == 255) {
                    this.groupTimes[idx2][sub] = 0;
                }
            }
        }

        // Bit 32 says group offsets are stored; they reuse the layer offset width bits 4096 and
        // 8192 and otherwise stay 0.
        if ((flagWord & 32) != 0) {
            for (idx2 = 0; idx2 < this.groupCount; ++idx2) {
                for (sub = 0; sub < this.groupSizes[idx2]; ++sub) {
                    if ((flagWord & 4096) == 0) {
                        this.groupXs[idx2][sub] = data[offset];
                        ++offset;
                    } else {
                        this.groupXs[idx2][sub] = GameMidlet.readShort(data, offset);
                        offset += 2;
                    }
                }
            }

            for (idx2 = 0; idx2 < this.groupCount; ++idx2) {
                for (sub = 0; sub < this.groupSizes[idx2]; ++sub) {
                    if ((flagWord & 8192) == 0) {
                        this.groupYs[idx2][sub] = data[offset];
                        ++offset;
                    } else {
                        this.groupYs[idx2][sub] = GameMidlet.readShort(data, offset);
                        offset += 2;
                    }
                }
            }
        }

        // Group flags share bit 64 with part transforms; without it they stay 0, so drawPart
        // passes the flags through unchanged.
        if ((flagWord & 64) != 0) {
            for (idx2 = 0; idx2 < this.groupCount; ++idx2) {
                for (sub = 0; sub < this.groupSizes[idx2]; ++sub) {
                    if ((flagWord & 64) != 0) {
                        this.groupFlags[idx2][sub] = data[offset];
                        ++offset;
                    }
                }
            }
        }

        // Read as a signed byte; the table gets frameCount + 1 rows, so a count of 2 gives rows
        // 0..2.
        this.frameCount = data[offset];
        ++offset;
        this.frameGroups = new short[this.frameCount + 1][this.count];

        // The identity row lets currentFrame 0 draw each slot as its own rectangle.
        for (idx2 = 0; idx2 < this.count; ++idx2) {
            this.frameGroups[0][idx2] = (short) idx2;
        }

        for (idx2 = 1; idx2 <= this.frameCount; ++idx2) {
            for (sub = 0; sub < this.count; ++sub) {
                if ((flagWord & 4) == 0) {
                    this.frameGroups[idx2][sub] = GameMidlet.readByte(data, offset);
                    ++offset;
                } else {
                    this.frameGroups[idx2][sub] = GameMidlet.readShort(data, offset);
                    offset += 2;
                }
            }
        }

    }

    /**
     * Replaces any previous renderer; drawSprite depends on it.
     */
    public final void loadRenderer(byte[] data, int offset) {
        this.clearRenderer();
        this.renderer = new SpriteRenderer();
        this.renderer.load(data, offset);
    }

    /**
     * Draws one group entry: its layer at the entry offset, with the entry flags toggling the
     * caller's flags.
     */
    public final void drawPart(Graphics graphics, int group, int index, int x, int y, int flags) {
        this.drawFrame(graphics, this.groupIndices[group][index], x + this.groupXs[group][index], y + this.groupYs[group][index], flags ^ this.groupFlags[group][index]);
    }

    /**
     * Passes true so the given point is treated as the layer's anchor rather than its top-left
     * corner.
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
        this.drawLayer(graphics, frame, x, y, flags, true);
    }

    /**
     * The anchor minus the layer offset gives the top-left corner; when mirrored, the corner comes
     * from the right edge instead.
     */
    private void drawLayer(Graphics graphics, int frame, int x, int y, int flags, boolean center) {
        if (!center) {
            x += this.layerOffX(frame);
            y += this.layerOffY(frame);
        }

        // bit 1 of flags mirrors horizontally, bit 2 shifts up by half the height
        int baseX = (flags & 1) == 0 ? x - this.layerOffX(frame) : x - this.widths[frame] + this.layerOffX(frame);
        int baseY = y - this.layerOffY(frame);
        if ((flags & 2) != 0) {
            baseY -= this.heights[frame] >> 1;
        }

        byte[] transforms = this.partTransforms[frame];
        short[] indices = this.partIndices[frame];

        // Parts are drawn from last to first, so part 0 ends up on top.
        for (int p = this.partCounts[frame] - 1; p >= 0; --p) {
            short partIndex = indices[p];
            int drawX;
            if ((flags & 1) == 0) {
                drawX = baseX + this.partX(frame, p);
            } else {
                drawX = baseX + this.widths[frame] - this.partX(frame, p);
                // A mirrored leaf rectangle also moves left by its own width, so it spans the
                // reflected range; a part at 5 and 8 wide lands at 70 + 40 - 5 - 8 = 97 instead of
                // 95, which mirrors 95..103 about 100.
                if ((transforms[p] & 4) == 0) {
                    drawX -= this.frameW[partIndex];
                }
            }

            int drawY = baseY + this.partY(frame, p);
            // Nested layers recurse through drawFrame with the combined flags, so a part's own
            // mirror bit cancels a mirrored parent.
            if ((transforms[p] & 4) == 0) {
                this.drawSprite(graphics, partIndex, drawX, drawY, flags ^ transforms[p]);
            } else {
                this.drawFrame(graphics, partIndex, drawX, drawY, flags ^ transforms[p]);
            }
        }

    }

    /**
     * Remaps the slot through the current frameGroups row, then draws that source rectangle at x
     * and y.
     */
    public final void drawSprite(Graphics graphics, int slot, int x, int y, int flags) {
        short part = this.frameGroups[this.currentFrame][slot];
        short srcX = this.frameX[part];
        short srcY = this.frameY[part];
        short srcW = this.frameW[part];
        short srcH = this.frameH[part];
        byte rendering = 0;
        if ((flags & 1) != 0) {
            rendering = 1;
        }

        if ((flags & 2) != 0) {
            rendering |= 2;
        }

        // The renderer's frame is set before every draw, so changing rendererFrame takes effect on
        // the next call.
        this.renderer.setFrame(this.rendererFrame);
        this.renderer.drawClipped(graphics, srcX, srcY, srcW, srcH, rendering, x, y, 0);
    }

    /**
     * Reads whichever array load allocated, using the same bit 4096 test.
     */
    private int layerOffX(int i) {
        return (this.flags & 4096) == 0 ? this.layerXBytes[i] : this.layerXShorts[i];
    }

    private int layerOffY(int i) {
        return (this.flags & 8192) == 0 ? this.layerYBytes[i] : this.layerYShorts[i];
    }

    public final int getWidth(int index) {
        return this.widths[index];
    }

    public final int getHeight(int index) {
        return this.heights[index];
    }

    /**
     * Indexes the rectangle table directly without the frameGroups remap, so the size ignores
     * currentFrame.
     */
    public final int getFrameW(int index) {
        return this.frameW[index];
    }

    public final int getFrameH(int index) {
        return this.frameH[index];
    }

    /**
     * Height of the layer that the group entry references.
     */
    public final int getPartHeight(int group, int index) {
        return this.heights[this.groupIndices[group][index]];
    }

    /**
     * Part offsets use bits 16384 and 32768, matching the arrays load allocated.
     */
    private int partX(int layer, int part) {
        return (this.flags & 16384) == 0 ? this.partXBytes[layer][part] : this.partXShorts[layer][part];
    }

    private int partY(int layer, int part) {
        return (this.flags & 32768) == 0 ? this.partYBytes[layer][part] : this.partYShorts[layer][part];
    }
}
