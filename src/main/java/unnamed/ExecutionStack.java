/*
 * Holds the state of one script thread: a growable array of call frames, a growable value stack,
 * and a list of open upvalues pointing into that value stack. pushFrame and pop change the frame
 * count through setFrameCount. That method grows the array by doubling; on shrinking it drops
 * closure and native references but keeps the CallFrame objects for topFrame to reuse. findUpvalue
 * and closeUpvalues keep the upvalue list sorted by value-stack index, so closing can stop at the
 * first entry below its bound. Trace strings are built from frames top-down.
 */
package unnamed;

import java.util.Vector;

// 脚本执行栈，保存调用帧、值栈和上值
public final class ExecutionStack {
    // 运行时环境
    public ScriptContext runtime;
    /**
     * Grows through appendTrace, one line per appended frame, and starts empty.
     */
    public String trace = "";
    // 调用栈
    public CallFrame[] frames; 
    /**
     * Number of live frames, with frames[frameCount-1] the top; after any growth the array length
     * is strictly greater than this count.
     */
    public int frameCount;
    
    // 值栈
    public Object[] values;
    public int valueCount;
    
    // 上值列表
    public Vector upvalues;
    
    public ScriptObject globals;
    // 父执行栈
    public ExecutionStack parent;
    
    public ExecutionStack(ScriptContext runtime, ScriptObject globals) {
        this.runtime = runtime;
        this.globals = globals;
        this.values = new Object[10];
        this.frames = new CallFrame[10];
        this.upvalues = new Vector();
    }
    
    // 推入新的调用帧
    // closure,脚本闭包
    // nativeFunction,本地Java函数
    public final CallFrame pushFrame(Closure closure, NativeFunction nativeFunction, int argc, int returnSlot, int base, boolean isTail, boolean fromJava) {
        // 增加帧计数
        setFrameCount(this.frameCount + 1);
        
        // topFrame allocates the CallFrame on the first use of this slot and otherwise returns the
        // recycled one, which is why every field is overwritten here.
        CallFrame frame = topFrame();
        frame.argCount = argc;
        frame.returnSlot = returnSlot;
        frame.base = base;
        frame.isTail = isTail;
        frame.fromJava = fromJava;
        frame.closure = closure;
        frame.nativeCall = nativeFunction;
        
        return frame;
    }
    
    // 弹出当前调用帧
    public final void pop() {
        if (isEmpty()) {
            throw new RuntimeException("Stack underflow");
        }
        setFrameCount(frameCount - 1);
    }
    
    // 设置帧数量，必要时扩容或清理多余的帧
    private void setFrameCount(int count) {
        // 帧数增加时按需扩容
        if (count > this.frameCount) {
            // 检查堆栈溢出
            if (count > 100) {
                throw new RuntimeException("Stack overflow");
            }
            
            // 容量按倍数增大，直到超过count
            int oldLength = this.frames.length;
            int newLength = oldLength;
            
            // Doubles until the length exceeds count: with 10 slots, a count of 10 gives 20, so
            // index count-1 is always in range.
            while (newLength <= count) {
                newLength = newLength * 2;
            }
            
            // 如果更大
            if (newLength > oldLength) {
                // 创建并复制新的帧数组
                CallFrame[] newFrames = new CallFrame[newLength];
                System.arraycopy(this.frames, 0, newFrames, 0, oldLength);
                this.frames = newFrames;
            }
        } else {
            // 清理多余的帧
            clearFrames(count, this.frameCount - 1);
        }
        // 设置新的帧数量
        this.frameCount = count;
    }
    
    // 释放帧对闭包和本地函数的引用
    private void clearFrames(int start, int end) {
        for (int i = start; i <= end; i++) {
            CallFrame f = frames[i];
            if (f != null) {
                f.closure = null;
                f.nativeCall = null;
            }
        }
    }
    
    public final void setValueCount(int count) {
        if (valueCount < count) {
            // Same growth rule as for frames but capped at 1000 values; shrinking nulls the
            // dropped slots.
            if (count > 1000) { // 值栈限制稍大
                throw new RuntimeException("Stack overflow");
            }
            
            int newLength = values.length;
            while (newLength <= count) {
                newLength = newLength * 2;
            }
            
            if (newLength > values.length) {
                Object[] newValues = new Object[newLength];
                System.arraycopy(this.values, 0, newValues, 0, this.values.length);
                this.values = newValues;
            }
        } else {
            clearValues(count, valueCount - 1);
        }
        
        this.valueCount = count;
    }
    
    // 在值栈内复制一段值，arraycopy可处理重叠区域
    public final void copyValues(int src, int dst, int count) {
        if (count <= 0 || src == dst) {
            return;
        }
        System.arraycopy(this.values, src, this.values, dst, count);
    }
    
    private void clearValues(int start, int end) {
        for (int i = start; i <= end; i++) {
            values[i] = null;
        }
    }
    
    // 关闭从指定位置开始的所有上值
    public final void closeUpvalues(int bottom) {
        int i = upvalues.size() - 1;
        while (i >= 0) {
            ValueHolder uv = (ValueHolder) upvalues.elementAt(i);
            if (uv.index < bottom) { //命中旧上值，直接提前终止
                break;
            }
            // Closing copies the live stack value into payload and clears target, which detaches
            // the upvalue from this stack. For example, entries at 2, 5 and 7 with bottom 5 close
            // 7 and 5 and keep 2.
            uv.payload = values[uv.index];
            uv.target = null;
            upvalues.removeElementAt(i);
            i--;
        }
    }
    
    /**
     * 查找或创建上值
     */
    public final ValueHolder findUpvalue(int index) {
        // 在上值列表中查找是否已经存在该上值
        int i = upvalues.size() - 1;
        while (i >= 0) {
            ValueHolder uv = (ValueHolder) upvalues.elementAt(i);
            if (uv.index == index) {
                return uv; // 找到现有上值
            }
            if (uv.index < index) {
                break; // 列表按index升序存放，无需继续查找
            }
            i--;
        }
        
        // 创建新的上值
        ValueHolder newUv = new ValueHolder();
        // New upvalues point back at this stack. Example: searching for 5 in [2, 7] passes 7 and
        // stops at 2 with i = 0, then inserts at 1, giving [2, 5, 7].
        newUv.target = this;
        newUv.index = index;
        
        // 插入到i+1处，保持按index升序
        upvalues.insertElementAt(newUv, i + 1);
        
        return newUv;
    }
    
    public final CallFrame topFrame() {
        if (isEmpty()) {
            return null;
        }
        
        CallFrame frame = frames[frameCount - 1];
        if (frame == null) {
            frame = new CallFrame(this);
            frames[frameCount - 1] = frame;
        }
        
        return frame;
    }
    
    // 获取距栈顶level层的调用帧
    public final CallFrame frameAt(int level) {
        Assert.isTrue(level >= 0, "Level must be non-negative");
        // Level 0 is the top frame, and idx counts from the bottom of the array.
        int idx = frameCount - level - 1;
        Assert.isTrue(idx >= 0, "Level too high");
        return frames[idx];
    }
    
    // 从栈顶下方start层开始，最多输出level条跟踪，直到depth处
    public final String buildTrace(int start, int level, int depth) {
        if (start < 0) {
            start = 0;
        }
        if (level < 0) {
            level = 0;
        }
        StringBuffer buffer = new StringBuffer();
        int remaining = level;
        // Walks from frameCount-1-start down to depth, emitting at most level lines; with 5
        // frames, start 1, level 2 and depth 0, it emits frames 3 and 2.
        for (int i = frameCount - 1 - start; i >= depth; i--) {
            if (remaining <= 0) break;
            remaining--;
            CallFrame frame = frames[i];
            buffer.append(frameTraceLine(frame));
        }
        return buffer.toString();
    }
    
    /**
     * 格式化单条栈跟踪行
     */
    public static String frameTraceLine(CallFrame frame) {
        if (frame.isScriptFrame()) {
            int[] lineTable = frame.closure.prototype.lineTable;
            if (lineTable != null) {
                // line is treated as 1-based, so line - 1 indexes lineTable; a missing table or an
                // out-of-range index gives an empty string.
                int ip = frame.line - 1;
                if (ip >= 0 && ip < lineTable.length) {
                    return "at " + frame.closure.prototype + ":" + 
                           lineTable[ip] + "\n";
                }
            }
        } else {
            // Native frames produce no trailing newline, unlike script frames.
            return "at " + frame.nativeCall;
        }
        return "";
    }

    // 追加当前帧的跟踪
    public final void appendTrace(CallFrame frame) {
        trace = trace + frameTraceLine(frame);
    }
    
    public final boolean isEmpty() {
        return frameCount == 0;
    }
}
