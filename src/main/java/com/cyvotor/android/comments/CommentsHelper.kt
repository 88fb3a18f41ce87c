/*
 * Turns a flat list of Comment objects into a reply tree, then searches, edits and counts inside
 * that tree. Each Comment carries a mutable subComments list, so assignSubCommentsToParentComments
 * links children to parents in place, and the find, replace, delete and add methods walk those
 * nested lists. Replacing, deleting and adding change the lists passed in, while
 * removeDuplicateComments and removeSubCommentsFromFirstLevel build new lists. Find, replace and
 * delete reach the top list plus four nested levels only, while adding and counting recurse to any
 * depth.
 */
package com.cyvotor.android.comments

import com.cyvotor.android.api.model.Comment
import com.cyvotor.android.helper.SortCommentsByDate
import java.util.Collections

class CommentsHelper {

    companion object {

        /**
         * Keeps the first comment seen for each id, in input order, and drops comments whose id is
         * null; for example, ids [3, 5, 3, null] give [3, 5].
         */
        fun removeDuplicateComments(comments: ArrayList<Comment>): ArrayList<Comment> {
            val duplicatedLess = ArrayList<Comment>()
            val seen = HashSet<Int>()
            for (comment in comments) {
                if (comment.id != null) {
                    // HashSet.add returns false for an id already recorded, so later copies are
                    // skipped.
                    if (seen.add(comment.id!!)) {
                        duplicatedLess.add(comment)
                    }
                }
            }
            return duplicatedLess
        }

        /* Метод принимает id коммента, ищет его в основном массиве комментов
        и во вложенных уровнях и если найден, удаляет его
         */
        fun deleteCommentFromId(id: Int, comments: ArrayList<Comment>): ArrayList<Comment> {
            // Walks depth first, checking a comment's own id before its replies, and a null id
            // never matches. Each break leaves only the loop it sits in, so the enclosing loops go
            // on over later entries. Only five levels are searched, and a match deeper than that
            // stays in place.
            for (comment in comments) {
                if (comment.id != null && comment.id == id) {
                    comments.remove(comment)
                    break
                }
                for (subComment in comment.subComments) {
                    if (subComment.id != null && subComment.id == id) {
                        comment.subComments.remove(subComment)
                        break
                    }
                    for (subsubComment in subComment.subComments) {
                        if (subsubComment.id != null && subsubComment.id == id) {
                            subComment.subComments.remove(subsubComment)
                            break
                        }
                        for (subsubsubComment in subsubComment.subComments) {
                            if (subsubsubComment.id != null && subsubsubComment.id == id) {
                                subsubComment.subComments.remove(subsubsubComment)
                                break
                            }
                            for (subsubsubsubComment in subsubsubComment.subComments) {
                                if (subsubsubsubComment.id != null && subsubsubsubComment.id == id) {
                                    subsubsubComment.subComments.remove(subsubsubsubComment)
                                    break
                                }
                            }
                        }
                    }
                }
            }
            // Returns the same list object that was passed in, after any in-place removal.
            return comments
        }

        /*Метод принимает список сабкоментов subComments
        и список комментов comments
        возвращает новый список из comments, в котором нет коментов,
        чьи id совпадают с id из subComments
         */
        fun removeSubCommentsFromFirstLevel(
            subComments: ArrayList<Comment>,
            comments: ArrayList<Comment>
        ): ArrayList<Comment> {
            // Builds a new list and leaves both inputs unchanged. Ids are compared with ==, so a
            // top-level comment with a null id is also dropped when any entry in subComments has a
            // null id. For example, comments with ids [1, 2, 3] and subComments with ids [2] give
            // [1, 3].
            val withoutDublicates = ArrayList<Comment>()
            for (firstLevelComment in comments) {
                var isDuplicate = false
                for (subComment in subComments) {
                    // The inner loop does not stop at the first match; isDuplicate can only turn
                    // true.
                    if (firstLevelComment.id == subComment.id) {
                        isDuplicate = true
                    }
                }
                if (!isDuplicate) {
                    withoutDublicates.add(firstLevelComment)
                }
            }
            return withoutDublicates
        }


        /**
         * Метод получает массив из списка и коммент который нужно заменить
         * проходит по главным комментам, у которых id не совпадает с коментом, который требуется заменить
         * проходит по списку первого уровня subcomments, если совпадает - заменяет на уровне выше в subcomments.
         * то же самое происходит со вторым уровнем и дальше пока не найдет нужный.
         * @Param commentToReplace - коммент для замены
         * @Param comments - коммент для поиска в которово идет замена
         */
        fun replaceComment(commentToReplace: Comment, comments: ArrayList<Comment>): ArrayList<Comment> {
            // Matches on id alone, so the replacement takes the slot of the first match in
            // depth-first order, from the top list down to four reply levels. The slot is found
            // with indexOf and overwritten by index, so list size and order stay the same. If
            // there is no match, or the match lies deeper, the tree is unchanged and the same list
            // is returned.
            for (comment in comments) {
                if (comment.id == commentToReplace.id) {
                    comments[comments.indexOf(comment)] = commentToReplace
                    break
                } else {
                    for (level1Comment in comment.subComments) {

                        if (level1Comment.id == commentToReplace.id) {
                            comment.subComments[comment.subComments.indexOf(level1Comment)] =
                                commentToReplace
                            break
                        } else {
                            for (level2Comment in level1Comment.subComments) {

                                if (level2Comment.id == commentToReplace.id) {
                                    level1Comment.subComments[level1Comment.subComments.indexOf(
                                        level2Comment
                                    )] = commentToReplace
                                    break
                                } else {
                                    for (level3Comment in level2Comment.subComments) {

                                        if (level3Comment.id == commentToReplace.id) {
                                            level2Comment.subComments[level2Comment.subComments.indexOf(
                                                level3Comment
                                            )] = commentToReplace
                                            break
                                        } else {
                                            for (level4Comment in level3Comment.subComments) {
                                                if (level4Comment.id == commentToReplace.id) {
                                                    level3Comment.subComments[level3Comment.subComments.indexOf(
                                                        level4Comment

                                                    )] = commentToReplace
                                                    break
                                                }
                                            }
                                        }

                                    }
                                }

                            }
                        }
                    }
                }
            }
            return comments
        }

        /*Метод принимает id который следует найти, возвращает коммент который был найден,
        либо null, если такого коммента нет.
         */
        fun findComment(id: Int, comments: ArrayList<Comment>): Comment? {
            // Returns the first match in depth-first order, checking a comment before its replies
            // and before its later siblings. Null ids never match, and comments deeper than four
            // reply levels are not reached.
            for (comment in comments) {
                if (comment.id != null && comment.id == id) {
                    return comment
                } else {
                    for (subComment in comment.subComments) {
                        if (subComment.id != null && subComment.id == id) {
                            return subComment
                        } else {
                            for (subsubComment in subComment.subComments) {
                                if (subsubComment.id != null && subsubComment.id == id) {
                                    return subsubComment
                                } else {
                                    for (subsubsubComment in subsubComment.subComments) {
                                        if (subsubsubComment.id != null && subsubsubComment.id == id) {
                                            return subsubsubComment
                                        } else {
                                            for (subsubsubsubComment in subsubsubComment.subComments) {
                                                if (subsubsubsubComment.id != null && subsubsubsubComment.id == id) {
                                                    return subsubsubsubComment
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null
        }

        /*
         * Метод находит комментарий (на любом уровне), id которого равен parentId сабкоммента,
         * потом добавляет к нему этот сабкоммент.
         */
        fun addSubCommentToComments(subComment: Comment, comments: ArrayList<Comment>) {
            // Recurses with no depth limit. The break ends only the scan of the current list once
            // a direct parent is found there. A match made inside a recursive call does not stop
            // the caller, which goes on to later siblings. If no comment's id equals parentId,
            // nothing is added.
            for (comment in comments) {
                // When this comment is itself the parent, its replies are not searched.
                if (subComment.parentId == comment.id) {
                    comment.subComments.add(subComment)
                    break
                } else if (comment.subComments.isNotEmpty()) {
                    addSubCommentToComments(subComment, comment.subComments)
                }
            }
        }

        //Раскладывает коменты по родителям (по parentId) и возвращает коменты самого верхнего из имеющихся level (1, 2 или 3)
        fun assignSubCommentsToParentComments(comments: ArrayList<Comment>): ArrayList<Comment> {
            // Every comment needs a non-null id, or id!! throws a NullPointerException. Children
            // stay in the flat list as well as under their parent. For example, A (id 1, level 1)
            // and B (id 2, parentId 1, level 2) leave A.subComments = [B] and return [A].
            val assignedSubComments = ArrayList<Comment>()
            for (comment in comments) {
                // addAll appends to any replies already there, so running this twice on the same
                // comments attaches each child again.
                comment.subComments.addAll(getSubComments(comment.id!!, comments))
                // Replies are put in the order given by SortCommentsByDate as soon as they are
                // attached.
                Collections.sort(comment.subComments, SortCommentsByDate())
            }
            // Only the lowest level present is returned: level 1 if any exist, otherwise level 2,
            // otherwise level 3.
            for (level1comment in comments.filter { it.level == 1 }) {
                assignedSubComments.add(level1comment)
            }
            if (assignedSubComments.isEmpty()) {
                for (level2comment in comments.filter { it.level == 2 }) {
                    assignedSubComments.add(level2comment)
                }
            }
            if (assignedSubComments.isEmpty()) {
                for (level3comment in comments.filter { it.level == 3 }) {
                    assignedSubComments.add(level3comment)
                }
            }
            // When no comment has level 1, 2 or 3, the input list itself is returned.
            if (assignedSubComments.isEmpty()) return comments
            return assignedSubComments
        }

        //Считает общее количество комментов вместе со всеми вложенными ответами
        fun getCommentsCounts(comments: ArrayList<Comment>): Int {
            // For example, two top comments, the first with one reply that has one reply of its
            // own, give 2 + 1 + 1 = 4.
            var count = 0
            if (comments.isEmpty()) return 0
            // Adds one per entry, which equals comments.size.
            for (i in comments) count++
            for (comment in comments) {
                if (comment.subComments.isNotEmpty()) {
                    count += getCommentsCounts(comment.subComments)
                }
            }
            return count
        }

        //Достает из массива комментов те у который parentId равен id
        private fun getSubComments(id: Int, comments: ArrayList<Comment>): ArrayList<Comment> {
            // Collects only direct children, in input order; a comment whose parentId is null
            // never matches.
            val subsCommentIst = ArrayList<Comment>()
            for (comment in comments) {
                if (comment.parentId != null && comment.parentId == id) {
                    subsCommentIst.add(comment)
                }
            }
            return subsCommentIst
        }
    }

}
