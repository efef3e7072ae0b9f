/*
 * A lazily created singleton with two counters; each call adds 2 to its counter, so starting from
 * 0 the first static test() logs 1 and returns 2.
 */
package com.welvolia.inhouseads;

import android.util.Log;

public class Test {
    static Test s_instance;
    public static Test getInstance()
    {
        if(s_instance==null){
            s_instance =new Test();
        }
        return s_instance;
    }
    public static int test1 = 0;
    public int test2 = 0;
    public static int test()
    {
        test1++;
        Log.e("Unity AmaCP", "test: in Unity " + test1 );
        test1++;
        return test1;
    }
    public int test2()
    {
        test2++;
        Log.e("Unity AmaCP", "test: in Unity " + test1 );
        test2++;
        return test2;
    }
}
