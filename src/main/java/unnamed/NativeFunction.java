/*
 * Contract for Java functions called from scripts, receiving the current frame and the argument
 * count.
 */
package unnamed;

public interface NativeFunction {
    // 执行本地函数
    public int apply(CallFrame frame, int argc);
}
