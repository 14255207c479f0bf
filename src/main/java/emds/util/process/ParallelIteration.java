package emds.util.process;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

public class ParallelIteration {

    /**
     * @param parallelTasks number of parallel tasks, values below 1 are treated as 1
     * @param baseCollection
     * @param method
     * @throws ConfigurationException
     * @return all elements of the collection which failed or were skipped
     */
    public static <T> List<T> executionInParallel(int parallelTasks, List<T> baseCollection, ExecutorMethod<T> method) throws ConfigurationException {
        // The caller's thread runs task 0 itself, so parallelTasks = 3 starts only 2 new threads.
        if (parallelTasks < 1)
            parallelTasks = 1;

        {
            // Checked after clamping, before any thread starts.
            if (method == null) {
                throw new ConfigurationException("Parameter method has invalid value");
            }
            if (baseCollection == null) {
                throw new ConfigurationException("Parameter baseCollection has invalid value");
            }
        }
        
        List<ParallelIterationTask<T>> task = new ArrayList<ParallelIterationTask<T>>(parallelTasks);
        List<T> errors = new ArrayList<T>();

        //Create parallel tasks
        for (int i = 0; i < parallelTasks; i++) {
            // Task i handles indices i, i+n, i+2n and so on. With 3 tasks and 7 elements, task 0
            // gets 0, 3 and 6.
            task.add(new ParallelIterationTask<T>(baseCollection, i, parallelTasks, method));
        }

        //Create threads for all but first task
        for (int i = 1; i < parallelTasks; i++) {
            task.get(i).start();
        }

        //Run first task within current thread
        task.get(0).run();

        errors.addAll(task.get(0).getErrors());

        //Wait for all tasks to finish
        for (int i = 1; i < parallelTasks; i++) {
            try {
                task.get(i).join();
            } catch (InterruptedException e) {
                //ignore this because all threads should be terminated.
            }
            // Errors are collected in task order, not element order.
            errors.addAll(task.get(i).getErrors());
        }
        return errors;
    }
}
