/*
 * Sorts an int array into descending order in place with a bubble sort.
 */
package com.wellelor.camera.tencent;

public class ArrayUtil {

    /**
     * 数组降序排序
     * @param input
     */
    public static int[] sortDescending(int[] input) {

        // Works in place and returns the same array, so {3,1,2} becomes {3,2,1}; each outer pass
        // moves the smallest remaining value to the end.
        int n = input.length;
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < n - i - 1; j++) {
                if (input[j] < input[j + 1]) {
                    int temp = input[j];
                    input[j] = input[j + 1];
                    input[j + 1] = temp;
                }
            }
        }
        return input;
    }
}
