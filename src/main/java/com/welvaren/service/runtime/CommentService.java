package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.Comment;
import com.welvaren.repository.runtime.CommentRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Reads the comments users made on tasks.
 */
@Service
public class CommentService {

    @Autowired
    protected CommentRepository commentRepository;

    /**
     * The comments on the task in order of creation: oldest first, or newest first when
     * latestFirst is set.
     */
    public List<Comment> getCommentsForTask(String taskId, boolean latestFirst) {
        return commentRepository.findByTaskId(taskId, Sort.by(latestFirst ? Sort.Direction.DESC : Sort.Direction.ASC, "created"));
    }
}
